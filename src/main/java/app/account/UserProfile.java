package app.account;

/**
 * The signed-in user's details, as the account responses give them and ProfileStorage keeps them.
 */
public class UserProfile {
    public String email;
    public String name;
    public String phone;
    public String authKey;
}
