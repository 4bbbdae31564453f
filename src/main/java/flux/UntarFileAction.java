package flux;

import java.util.List;

/**
 * Descompress files that with Tar Archive compression and GZIP or BZip2 compression utilities.
 * It supports Tar files (.tar), GZip files (.gz), and BZip2 (.bz2) files.
 *
 */
public interface UntarFileAction extends Action {

    /**
     * The tar, GZip or BZip2 file used as an archive on the local system and as input to this task.
     *
     * @param src the path to source file
     */
    void setSource(String src);

    /**
     * Directory in which the tar file will be decompressed.
     * The directory will be created if it doesn't exist.
     *
     * @param dest destination folder
     */
    void setDestination(String dest);

    /////////////////////////////////////////////////////////////////
    ///////////////////////// OVERWRITE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Indicates whether an existing destination file should be overwritten.  If it is overwritten, the destination
     * file date will be set accordingly.
     *
     * @param overwrite the overwrite mode
     */
    void setOverwriteEnabled(boolean overwrite);

    /////////////////////////////////////////////////////////////////
    ///////////////////////// INCLUDE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Files to include.
     *
     * @param includePatterns list of patterns to include
     */
    void setIncludePatterns(List<String> includePatterns);

    /////////////////////////////////////////////////////////////////
    ///////////////////////// EXCLUDE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Files to exclude.
     *
     * @param excludePatterns list of patterns to exclude
     */
    void setExcludePatterns(List<String> excludePatterns);

}
