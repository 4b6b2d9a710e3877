package palio.pelements;

/** Sesja użytkownika instancji. */
public class PSession {

    private Long id;
    private String key;
    private Long userID;
    private String userName;

    public Long getID() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }
}
