package palio.services.users;

/** Administrator z konfiguracji instancji (&lt;admin user password&gt;): wolno mu wszystko. */
public class AdminUser extends PalioUser {

    public AdminUser(final String login) {
        super(login);
    }
}
