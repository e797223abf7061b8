package app.network.keys;

/**
 * The alias of a key store entry and the password that opens it.
 */
public class Credentials {

    private String alias;
    private String password;

    public Credentials() {
    }

    public Credentials(String alias, String password) {
        this.alias = alias;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
