package app.sequence;

class CollectionBase {
}
