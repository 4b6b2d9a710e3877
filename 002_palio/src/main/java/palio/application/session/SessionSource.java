package palio.application.session;

/**
 * Źródło danych sesji (opis połączenia).
 */
public abstract class SessionSource
{
    public abstract String getName();
}
