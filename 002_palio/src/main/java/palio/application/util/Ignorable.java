package palio.application.util;

/**
 * Oznacza okna pomijane przy wyborze okna-rodzica dla dialogów.
 */
public interface Ignorable
{
}
