package palio.application.util;

/**
 * Okno ukrywane na czas wyświetlania komunikatu.
 */
public interface VisibilityHook
{
    void setVisible(boolean visible);
}
