/*
 * Serializable holder for one untar run: source, destination, an overwrite flag and two lists of
 * file patterns, each behind a plain getter and setter.
 */
package prisato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pattern lists start empty and modifiable, since the indexed accessors add to them.
 */
public class UntarFileActionVariable implements Serializable {

    private String source;
    private String destination;
    private boolean overwrite;
    private List<String> includePatterns = new ArrayList<String>();
    private List<String> excludePatterns = new ArrayList<String>();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public List<String> getIncludePatterns() {
        return includePatterns;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getIncludePatterns; passing null makes the getter return null.
     */
    public void setIncludePatterns(List<String> includePatterns) {
        this.includePatterns = includePatterns;
    }

    /**
     * Returns the live list, so adding to it changes these settings directly.
     */
    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        this.excludePatterns = excludePatterns;
    }
}
