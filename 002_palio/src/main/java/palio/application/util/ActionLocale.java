package palio.application.util;

/**
 * Teksty akcji tworzenia, edycji i usuwania elementów danego typu.
 */
public interface ActionLocale
{
    String creation();

    String edition();

    String deletion();

    String confirmItemDeletion(String item);

    String confirmItemsDeletion();
}
