/*
 * Serves a record's audio files as one download through Vaadin's parameter and URI hooks.
 * handleParameters stores the record id and optional skip from a request into fields, and a later
 * handleURI call reads them, so parameters must be handled before the URI. handleURI looks the
 * record up in the database and builds its directory under the root given by setFileRoot. It joins
 * every file in that directory in sorted order and skips a number of seconds, converted to bytes
 * for the record's codec. It returns null whenever the URI, record or directory doesn't match.
 */
package pl.solletec.agent.client.views.events;

import com.vaadin.terminal.DownloadStream;
import com.vaadin.terminal.ParameterHandler;
import com.vaadin.terminal.URIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;

import pl.solletec.agent.entities.CODEC;
import pl.solletec.agent.entities.RecordDetailsEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;

public class StreamingListener implements ParameterHandler, URIHandler {
    private static final long serialVersionUID = -5500866926659946035L;
    /**
     * Record id from the last handled request; null when it is absent or not a number, and then
     * handleURI returns null.
     */
    private Long rid;
    /**
     * Seconds to skip into the stream; parsed only when a record id is present.
     */
    private Long skip;
    private File fileRoot;

    public StreamingListener() {
        this.rid = null;
        this.skip = null;
        this.fileRoot = null;
    }

    public void setFileRoot(File rootPath) {
        // Climbs two levels from the given path, so /srv/app/WEB-INF becomes /srv, the folder that
        // holds AgentServer.
        this.fileRoot = rootPath.getParentFile().getParentFile();
    }

    @Override
    public void handleParameters(Map<String, String[]> parameters) {
        if (parameters.containsKey("recordid") && parameters.get("recordid").length == 1 && parameters.get("recordid")[0] != null) {
            try {
                this.rid = Long.parseLong(parameters.get("recordid")[0]);
            } catch (NumberFormatException nfe) {
                this.rid = null;
            }
            if (parameters.containsKey("skip") && parameters.get("skip").length == 1 && parameters.get("skip")[0] != null) {
                try {
                    this.skip = Long.parseLong(parameters.get("skip")[0]);
                } catch (NumberFormatException nfe) {
                    this.skip = null;
                }
            } else {
                // Clearing here keeps a skip from an earlier request from being applied to this
                // record.
                this.skip = null;
            }
        } else {
            // Without a recordid both fields are reset, so the next handleURI returns null.
            this.rid = null;
            this.skip = null;
        }
    }

    @Override
    public DownloadStream handleURI(URL context, String relativeUri) {
        if (relativeUri != null && relativeUri.startsWith("streaming") && this.rid != null) {
            EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
            Vector<InputStream> fis = new Vector<InputStream>();
            try {
                RecordDetailsEntity rde = em.find(RecordDetailsEntity.class, this.rid);
                if (rde != null) {
                    // The directory is root/AgentServer/records/fsuid/runid/streamid/callid, all
                    // taken from the record's parent entity.
                    File filePath = new File(this.fileRoot, "AgentServer" + File.separator + "records" + File.separator + rde.getRecordEntity().getFsuid() + File.separator + rde.getRecordEntity().getRunid() + File.separator + rde.getRecordEntity().getStreamid() + File.separator + rde.getRecordEntity().getCallid());
                    CODEC codec = rde.getRecordEntity().getCodec();
                    if (filePath.exists()) {
                        File[] fp = filePath.listFiles();
                        // Sorting by path puts the segment files in name order, which is the order
                        // in which they are concatenated.
                        Arrays.sort(fp);
                        for (File fr : fp) {
                            if (fr.exists()) {
                                fis.add(new FileInputStream(fr));
                            }
                        }
                        SequenceInputStream sis = new SequenceInputStream(fis.elements());
                        // The skip runs on the joined stream, so it can pass over whole leading
                        // files; codecs other than the two below start from the beginning.
                        if (this.skip != null && this.skip > 0) {
                            // skip is given in seconds; convert to bytes per codec
                            if (codec == CODEC.G711a) {
                                try {
                                    // For example, a skip of 3 gives 24000 bytes.
                                    sis.skip((long) (8000.0 * this.skip));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (codec == CODEC.GSM610) {
                                try {
                                    // For example, a skip of 3 gives 4875 bytes.
                                    sis.skip((long) (1625.0 * this.skip));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The opened files stay open inside the returned stream; only the entity
                        // manager is closed in finally.
                        return new DownloadStream(sis, "application/octet-stream", "record" + System.currentTimeMillis() + ".wav");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // the files opened before the one that failed
                for (InputStream in : fis) {
                    try {
                        in.close();
                    } catch (IOException ee) {
                    }
                }
            } finally {
                if (em != null) {
                    em.close();
                }
            }
        }
        // Reached for a non-matching URI, a missing record or directory, or a file that failed to
        // open.
        return null;
    }
}
