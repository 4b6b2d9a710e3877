package palio.services.portal.agents;

import java.util.Date;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;

/** Metadane usługi wersjonowania "palio.versioner-sql". */
public class VersionerMetaData extends ContextMetaData {

    private static final VersionerMetaData instance = new VersionerMetaData();

    /** Wersje treści: kind ("objects" albo "pages"), code elementu, body, date, user (login), comment. */
    private VersionerMetaData() {
        addPool(new SimplePool("versions", Long.class)).addAttribute("kind", String.class)
                .addAttribute("code", String.class).addAttribute("body", String.class).addAttribute("date", Date.class)
                .addAttribute("user", String.class).addAttribute("comment", String.class);
    }

    public static ContextMetaData getInstance() {
        return instance;
    }
}
