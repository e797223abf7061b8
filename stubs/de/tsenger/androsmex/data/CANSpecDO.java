package de.tsenger.androsmex.data;

/**
 * Stand-in for the NFC SDK's CAN record (no registry serves that SDK): the card access number
 * with the holder's name and number.
 */
public class CANSpecDO {

    private final String canNumber;
    private final String userName;
    private final String userNif;

    public CANSpecDO(final String can, final String name, final String nif) {
        canNumber = can;
        userName = name;
        userNif = nif;
    }

    public String getCanNumber() {
        return canNumber;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNif() {
        return userNif;
    }
}
