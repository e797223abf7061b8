package app.sequence;

class SequenceBase {
}
