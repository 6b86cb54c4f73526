/*
 * Holds the provider, import context and import configuration shared by the event and reminder
 * import processors, which read them back through the getters below.
 */
package app.calendar.importer;

import app.provider.proxy.BaseProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public abstract class AbstractImportProcessor {

    protected static final Logger log = LoggerFactory.getLogger(
            "tk.beldavio.ical.processor._import.AbstractMicroProcessor"
    );

    private ImportContext importContext;

    private ImportConfiguration configuration;

    private BaseProvider resolver;

    public AbstractImportProcessor(
            BaseProvider resolver,
            ImportContext importContext,
            ImportConfiguration configuration
    ) {
        this.importContext = importContext;
        this.configuration = configuration;
        this.resolver = resolver;
    }

    /**
     * Returns the ImportConfiguration from the constructor; subclasses read import flags such as
     * getSkipUselessUpdates and call applyEventValues through it.
     */
    public ImportConfiguration getImportContext(
    ) {
        return configuration;
    }

    public BaseProvider getResolver(
    ) {
        return resolver;
    }

    /**
     * Returns the ImportContext from the constructor, whose maps subclasses use to register
     * written events and to look up parent events.
     */
    public ImportContext getConfiguration(
    ) {
        return importContext;
    }
}
