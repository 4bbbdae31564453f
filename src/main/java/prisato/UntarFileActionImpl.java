/*
 * Untars a tar, gzip or bzip2 archive into a directory, keeping all its settings in one object
 * stored under a fixed key in the variable manager. execute picks the compression from the source
 * extension and passes the work to expandFile, which opens the file. expandStream then layers
 * decompression and tar reading over that file and hands each entry to extractFile. extractFile
 * filters the entry by include and exclude patterns, maps its name, keeps it inside the
 * destination, honours the overwrite setting, and then writes the bytes or creates the directory.
 * Every getter and setter reads and writes through getVariable and putVariable.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.UntarFileAction;
import flux.logging.Level;
import flux.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.types.selectors.SelectorUtils;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.IdentityMapper;
import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class UntarFileActionImpl extends ActionImpl implements UntarFileAction {

    /**
     * Key under which the settings object lives in the variable manager; getHiddenVariableNames
     * adds this key to the hidden set.
     */
    private static String ACTION_VARIABLE = "UNTAR_FILE_ACTION_VARIABLE";

    /**
     * Size of the copy buffer used when writing each entry's bytes; one read fills at most this
     * many bytes.
     */
    private final static int BUFFER_SIZE = 1024;

    /**
     * When set, its implementation renames entries; while it is null, getMapper falls back to an
     * identity mapping, so each entry keeps its archive name.
     */
    private Mapper mapperElement = null;

    /**
     * Compression tags chosen by execute and compared by decompress; any tag other than GZIP or
     * BZIP2 leaves the stream as read.
     */
    private static final String NONE = "none";

    private static final String GZIP = "gzip";

    private static final String BZIP2 = "bzip2";

    /**
     * Builds the action on a new flow chart with a fixed default name.
     */
    public UntarFileActionImpl() {
        super(new FlowChartImpl(), "Untar File Action");
    }

    public UntarFileActionImpl(FlowChartImpl flowChart, String name) {
        super(flowChart, name);
    }

    @Override
    public Set<String> getHiddenVariableNames() {
        // Adds the settings key to whatever names the parent class already hides.
        Set<String> set = super.getHiddenVariableNames();
        set.add(ACTION_VARIABLE);
        return set;
    }

    public Object execute(FlowContext flowContext) throws Exception {
        File sourceFile = new File(getSource());
        File targetDir = new File(getDestination());

        // The extension after the last dot selects the compression.
        int dot = getSource().lastIndexOf('.');
        // With no dot, lastIndexOf gives -1 and the whole path is compared. Example: data.tar.gz
        // gives gz and is read as gzip over tar, while data.tgz matches nothing and throws below.
        String extension = getSource().substring(dot + 1);

        String compression; // type param for GZIP or BZIP2 compression algorithm.
        // Matching ignores case, so ARCHIVE.BZ2 is treated as bzip2.
        if (extension.equalsIgnoreCase("bz2")) {
            compression = BZIP2;
        } else if (extension.equalsIgnoreCase("gz")) {
            compression = GZIP;
        } else if (extension.equalsIgnoreCase("tar")) {
            compression = NONE;
        } else {
            throw new EngineException("Unsupported file type " + getSource() + ". Valid types are tar, bz2, and gz.");
        }

        // Progress and skip messages go to the flow context's logger; the action returns null
        // because it yields no result.
        expandFile(sourceFile, targetDir, compression, flowContext.getLogger());

        return null;
    }

    public void expandFile(File srcF, File dir, String compression, Logger logger) throws EngineException {
        FileInputStream fis = null;
        // Checked before opening, so a missing archive gets its own message rather than the
        // wrapped I/O error below.
        if (!srcF.exists()) {
            throw new EngineException("Unable to expand " + srcF + " as the file does not exist.");
        }
        try {
            fis = new FileInputStream(srcF);
            expandStream(srcF.getPath(), fis, dir, compression, logger);
        } catch (IOException ioe) {
            throw new EngineException("Error while expanding " + srcF.getPath() + "\n" + ioe.getMessage());
        } finally {
            // Closes the file stream whether expansion succeeded or failed.
            FileUtils.close(fis);
        }
    }

    private void expandStream(String name, InputStream stream, File dir, String compression, Logger logger)
            throws IOException, EngineException {
        TarInputStream tis = null;
        try {
            // The layers are file, then buffer, then optional decompressor, then tar reader; the
            // buffer sits under decompress, so the bzip2 header check reads from it.
            tis = new TarInputStream(decompress(name, new BufferedInputStream(stream), compression));
            logger.info("Expanding: " + name + " into " + dir);
            // The mapper is resolved once per archive and shared by every entry.
            FileNameMapper mapper = getMapper();
            TarEntry te;
            // getNextEntry also positions tis at that entry's data, so reads in extractFile return
            // only that entry's bytes; null marks the end of the archive.
            while ((te = tis.getNextEntry()) != null) {
                extractFile(FileUtils.getFileUtils(), null, dir, tis,
                        te.getName(), te.getModTime(), te.isDirectory(), mapper, logger);
            }
        } finally {
            // Closing the tar stream also closes the layers beneath it; expandFile still closes
            // the file stream itself.
            FileUtils.close(tis);
        }
    }

    /**
     * Wraps istream according to compression. Any compression other than gzip or bzip2 returns istream
     * unchanged.
     */
    public InputStream decompress(String name, InputStream istream, String compression) throws IOException, EngineException {
        if (GZIP.equals(compression)) {
            // GZIPInputStream reads and checks the gzip header when it is constructed, so a file
            // that is not gzip fails here with an IOException.
            return new GZIPInputStream(istream);
        } else if (BZIP2.equals(compression)) {
            // The two header letters are consumed and checked here, so the stream handed on begins
            // just past them. A mismatch, or the end of the stream (which reads as -1), throws
            // before any data is decoded.
            char[] magic = {'B', 'Z'};
            for (int i = 0; i < magic.length; i++) {
                if (istream.read() != magic[i]) {
                    throw new EngineException("Invalid bz2 file." + name);
                }
            }
            return new CBZip2InputStream(istream);
        } else {
            return istream;
        }
    }

    private FileNameMapper getMapper() {
        FileNameMapper mapper;
        if (mapperElement != null) {
            mapper = mapperElement.getImplementation();
        } else {
            mapper = new IdentityMapper();
        }
        return mapper;
    }

    private void extractFile(FileUtils fileUtils, File srcF, File dir, InputStream compressedInputStream,
                             String entryName, Date entryDate, boolean isDirectory, FileNameMapper mapper,
                             Logger logger)
            throws IOException {
        // Normalize separators so entry names can be matched against the patterns.
        String name = entryName.replace('/', File.separatorChar).replace('\\', File.separatorChar);

        // Starts false, so an entry passes only if some include pattern matches.
        boolean included = false;
        Set<String> includePatterns = new HashSet<String>();
        Set<String> excludePatterns = new HashSet<String>();

        // The pattern sets are rebuilt for every entry from the current settings, and using sets
        // drops duplicate patterns.
        List<String> incls = getIncludePatterns();
        if (incls == null || incls.size() == 0) {
            // No include pattern implicitly means includes="**"
            incls = new ArrayList<String>();
            incls.add("**");
        }
        for (String incl : incls) {
            String pattern = incl.replace('/', File.separatorChar).replace('\\', File.separatorChar);
            if (pattern.endsWith(File.separator)) {
                pattern = pattern + "**";
            }
            includePatterns.add(pattern);
        }
        // A null exclude list excludes nothing; unlike includes, excludes have no default.
        List<String> excls = getExcludePatterns();
        if (excls != null) {
            for (String excl : excls) {
                String pattern = excl.replace('/', File.separatorChar).replace('\\', File.separatorChar);
                if (pattern.endsWith(File.separator)) {
                    pattern = pattern + "**";
                }
                excludePatterns.add(pattern);
            }
        }

        // Walk include/exclude patterns we use to match tar entry names
        // to see if entry is to be included.  The idea is that we should
        // only pass true to included if there is at 1 least include pattern
        // that matches but no exclude pattern that does.
        Iterator<String> iter = includePatterns.iterator();
        // Stops at the first include pattern that matches.
        while (!included && iter.hasNext()) {
            String pattern = iter.next();
            included = SelectorUtils.matchPath(pattern, name);
        }

        Iterator<String> excludeIter = excludePatterns.iterator();
        while (included && excludeIter.hasNext()) {
            String excludePattern = excludeIter.next();
            included = !SelectorUtils.matchPath(excludePattern, name);
        }

        if (!included) {
            logger.finest("Skipping " + entryName + " as it is excluded or not included.");
            return;
        }

        // The raw entryName is mapped, not the separator-normalised name. A mapper returning null
        // or no names leaves the entry name unchanged, and when it returns several names only the
        // first is used.
        String[] mappedNames = mapper.mapFileName(entryName);
        if (mappedNames == null || mappedNames.length == 0) {
            mappedNames = new String[]{entryName};
        }

        // Resolves the mapped name against the destination directory.
        File f = fileUtils.resolveFile(dir, mappedNames[0]);
        // Refuse entries that would be written outside the destination directory.
        String dirPath = dir.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        // Both paths are canonical, so .. segments and links are resolved before comparing.
        // Example: with dir /out, the entry ../etc/x resolves to /etc/x and is skipped. Appending
        // the separator stops /out2/x from passing as a child of /out, while /out itself is
        // allowed.
        if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
            logger.info("Skipping " + entryName + " as it resolves outside " + dir + ".");
            return;
        }
        try {
            // Without overwrite, an existing file at least as new as the entry is left alone.
            // Example: a file modified at 2000 ms with an entry time of 1500 ms is skipped, while
            // an entry time of 2500 ms rewrites it. With overwrite on, every included entry is
            // written.
            if (!isOverwriteEnabled() && f.exists()
                    && f.lastModified() >= entryDate.getTime()) {
                logger.finest("Skipping " + f
                        + " as it is up-to-date.");
                return;
            }

            logger.finest("Expanding " + entryName + " to " + f);
            // create intermediary directories - sometimes archives don't add them
            File dirF = f.getParentFile();
            if (dirF != null) {
                dirF.mkdirs();
            }

            if (isDirectory) {
                // Directory entries only create the directory; no bytes are read for them.
                f.mkdirs();
            } else {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length = 0;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(f);
                    // Reads until the tar stream reports the end of the current entry, so the
                    // output receives exactly that entry's bytes.
                    while ((length = compressedInputStream.read(buffer)) >= 0) {
                        fos.write(buffer, 0, length);
                    }
                    // Closed explicitly so that an error on close propagates; setting fos to null
                    // then leaves the finally block to close it only when writing failed.
                    fos.close();
                    fos = null;
                } finally {
                    FileUtils.close(fos);
                }
            }
            // The file or directory takes the entry's time, which the up-to-date check compares
            // against on a later run.
            fileUtils.setFileLastModified(f, entryDate.getTime());
        } catch (FileNotFoundException ex) {
            // An output file that cannot be opened is logged and skipped, so the remaining entries
            // still expand; other I/O errors end the whole run.
            logger.log(Level.WARNING, "Unable to expand to file " + f.getPath(), ex);
        }
    }

    /**
     * Only the source path is required here; the destination and patterns are not checked.
     */
    public void verify() throws EngineException {
        UntarFileActionVariable var = getVariable();

        if (StringUtil.isNullOrEmpty(var.getSource())) {
            throw new EngineException("Expected tar file path to be non-null or not empty, but it was.");
        }

    }

    public String getDestination() {
        return getVariable().getDestination();
    }

    @Override
    public void setDestination(String destination) {
        // Setters share one shape: fetch the settings object, change one field, and store it back
        // under the same key.
        UntarFileActionVariable var = getVariable();
        var.setDestination(destination);
        putVariable(var);
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////// OVERWRITE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    @Override
    public void setOverwriteEnabled(boolean overwrite) {
        UntarFileActionVariable var = getVariable();
        var.setOverwrite(overwrite);
        putVariable(var);
    }

    public boolean isOverwriteEnabled() {
        return getVariable().isOverwrite();
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////// INCLUDE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    @Override
    public void setIncludePatterns(List<String> includePatterns) {
        UntarFileActionVariable var = getVariable();
        var.setIncludePatterns(includePatterns);
        putVariable(var);
    }

    public List<String> getIncludePatterns() {
        return getVariable().getIncludePatterns();
    }

    /**
     * Walks the list counting positions and returns the element at index. An index past the end,
     * or a negative one, throws IllegalArgumentException naming the index and the list size.
     */
    public String getIndexedIncludePatterns(int index) {
        List<String> includes = getVariable().getIncludePatterns();
        int count = 0;
        for (Iterator<String> iterator = includes.iterator(); iterator.hasNext(); ) {
            String include = iterator.next();
            if (index == count) {
                return include;
            }
            count++;
        }

        throw new IllegalArgumentException(ErrorMessages.makeIllegalBeanPropertyIndex(index, includes.size()));
    }

    public String[] getIndexedIncludePatterns() {
        List<String> includes = getVariable().getIncludePatterns();
        // The empty array only fixes the element type; toArray allocates a new array sized to the
        // list.
        String[] resultType = new String[]{};
        return includes.toArray(resultType);
    }

    /**
     * Empties the stored list, then appends each element in turn. Null elements are skipped.
     */
    public void setIndexedIncludePatterns(String[] includes) {
        // Passing the current size as the index makes each insert an append, so the array's order
        // is kept. Example: {a, null, b} leaves [a, b].
        List includesList = getVariable().getIncludePatterns();
        includesList.clear();
        for (int i = 0; i < includes.length; i++) {
            String include = includes[i];
            setIndexedIncludePatterns(includesList.size(), include);
        }
    }

    /**
     * Inserts at index and shifts later patterns right; List.add throws IndexOutOfBoundsException
     * when index exceeds the size.
     */
    public void setIndexedIncludePatterns(int index, String include) {
        if (include == null) {
            return;
        }
        UntarFileActionVariable variable = getVariable();
        List<String> includes = variable.getIncludePatterns();
        includes.add(index, include);
        putVariable(variable);
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////// EXCLUDE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    @Override
    public void setExcludePatterns(List<String> excludePatterns) {
        UntarFileActionVariable var = getVariable();
        var.setExcludePatterns(excludePatterns);
        putVariable(var);
    }

    public List<String> getExcludePatterns() {
        return getVariable().getExcludePatterns();
    }

    /**
     * Same positional walk as the include version, over the exclude list.
     */
    public String getIndexedExcludePatterns(int index) {
        List<String> excludes = getVariable().getExcludePatterns();
        int count = 0;
        for (Iterator<String> iterator = excludes.iterator(); iterator.hasNext(); ) {
            String exclude = iterator.next();
            if (index == count) {
                return exclude;
            }
            count++;
        }

        throw new IllegalArgumentException(ErrorMessages.makeIllegalBeanPropertyIndex(index, excludes.size()));
    }

    /**
     * Returns a new array holding the excludes in list order.
     */
    public String[] getIndexedExcludePatterns() {
        List<String> excludes = getVariable().getExcludePatterns();
        String[] resultType = new String[]{};
        return excludes.toArray(resultType);
    }

    /**
     * Clears the stored excludes, then appends each non-null element in array order.
     */
    public void setIndexedExcludePatterns(String[] excludes) {
        List excludesList = getVariable().getExcludePatterns();
        excludesList.clear();
        for (int i = 0; i < excludes.length; i++) {
            String exclude = excludes[i];
            setIndexedExcludePatterns(excludesList.size(), exclude);
        }
    }

    /**
     * Inserts at index, shifting later excludes right; a null exclude is ignored.
     */
    public void setIndexedExcludePatterns(int index, String exclude) {
        if (exclude == null) {
            return;
        }
        UntarFileActionVariable variable = getVariable();
        List<String> excludes = variable.getExcludePatterns();
        excludes.add(index, exclude);
        putVariable(variable);
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////// SOURCE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    public String getSource() {
        return getVariable().getSource();
    }

    @Override
    public void setSource(String source) {
        UntarFileActionVariable var = getVariable();
        var.setSource(source);
        putVariable(var);
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////// PRIVATE //////////////////////////////
    /////////////////////////////////////////////////////////////////

    private UntarFileActionVariable getVariable() {
        // Creates and stores an empty settings object on first access, so every getter and setter
        // works on a non-null object.
        if (!getVariableManager().contains(ACTION_VARIABLE)) {
            getVariableManager().put(ACTION_VARIABLE, new UntarFileActionVariable());
        }
        return (UntarFileActionVariable) getVariableManager().get(ACTION_VARIABLE);
    }

    /**
     * Writes the settings back under the same key, replacing whatever was stored there.
     */
    private void putVariable(UntarFileActionVariable variable) {
        getVariableManager().put(ACTION_VARIABLE, variable);
    }

}
