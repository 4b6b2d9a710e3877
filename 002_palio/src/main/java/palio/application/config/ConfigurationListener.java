package palio.application.config;

/**
 * Słuchacz zmian elementu konfiguracji i jego potomków.
 */
public interface ConfigurationListener
{
    void contentChanged(Configuration.Element e);

    void childAdded(Configuration.Element parent, Configuration.Element child);

    void childRemoved(Configuration.Element parent, Configuration.Element child);
}
