package palio.application.log;

/**
 * Raport dołączony do wpisu w dzienniku, otwierany w przeglądarce jako HTML.
 */
public interface Report
{
    String getHTML();
}
