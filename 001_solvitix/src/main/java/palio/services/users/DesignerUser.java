package palio.services.users;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Użytkownik projektanta z repozytorium, z rolami z DesignerRoles. */
public class DesignerUser extends PalioUser {

    private final Set<String> roles;

    public DesignerUser(final String login, final Collection<String> roles) {
        super(login);
        this.roles = Collections.unmodifiableSet(new HashSet<String>(roles));
    }

    /** Czy użytkownik ma którąkolwiek z podanych ról. */
    public boolean hasAnyRole(final String... roles) {
        return !Collections.disjoint(this.roles, Arrays.asList(roles));
    }
}
