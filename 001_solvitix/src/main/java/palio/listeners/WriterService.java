package palio.listeners;

import java.io.IOException;
import java.util.Properties;

import palio.Instance;

/** Usługa z &lt;writer&gt;: ten sam protokół co usługa projektanta. */
public class WriterService extends DesignerService {

    public WriterService(final Instance instance, final Properties properties) throws IOException {
        super(instance, properties);
    }
}
