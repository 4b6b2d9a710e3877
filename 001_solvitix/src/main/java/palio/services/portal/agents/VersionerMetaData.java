package palio.services.portal.agents;

import torn.omea.framework.meta.ContextMetaData;

/** Metadane usługi wersjonowania "palio.versioner-sql". */
public class VersionerMetaData extends ContextMetaData {

    private static final VersionerMetaData instance = new VersionerMetaData();

    public static ContextMetaData getInstance() {
        return instance;
    }
}
