/*
 * Role names for designer users, kept as string constants; ALL lists the five of them in one
 * array.
 */
package palio.services.users;

/** Role użytkowników projektanta (najwyżej 20 znaków każda). */
public final class DesignerRoles {

    public static final String DESIGNER = "designer";
    public static final String DESIGNER_READONLY = "designer-readonly";
    public static final String TASK_MANAGER = "task-manager";
    public static final String VERSIONER = "versioner";
    public static final String VERSIONER_READONLY = "versioner-readonly";

    /**
     * Holds every constant above, so a new role has to be added here as well.
     */
    public static final String[] ALL = {DESIGNER, DESIGNER_READONLY, TASK_MANAGER, VERSIONER, VERSIONER_READONLY};

    private DesignerRoles() {
    }
}
