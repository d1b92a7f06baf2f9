// Stand-in for the cloud service SDK (not available here): one session with the service, over a
// small working store in a local folder instead of the service.
package nz.pribenia.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store: the folder named by the system property {@value #STORE_DIR_PROPERTY}, else
 * "cloud-stub" under the base path the app gives. It holds one folder per user, named by the
 * user's e-mail address in lower case, with:
 * <ul>
 * <li>user.properties: password, name (optional), code (optional second-factor code), quota
 * (optional, total bytes; none or 0 means no limit) and the open sessions (session.TOKEN);</li>
 * <li>drive/: the user's files and folders (real files; a node's modification time is the file's);</li>
 * <li>trash/: what was deleted to the trash;</li>
 * <li>tmp/: uploads in progress.</li>
 * </ul>
 */
public class MegaApi {
    public static final String STORE_DIR_PROPERTY = "cloud.stub.dir";

    private static final int BUFFER_SIZE = 64 * 1024;
    /** Fingerprints by file path, with the size and time they were computed for. */
    private static final Map<String, String[]> fingerprints = new ConcurrentHashMap<>();

    private final File store;
    private File user;
    private String session;

    public MegaApi(String basePath) {
        String dir = System.getProperty(STORE_DIR_PROPERTY);
        store = dir != null && !dir.isEmpty() ? new File(dir) : new File(basePath, "cloud-stub");
    }

    // ---- sign-in

    public synchronized void login(String email, String password, String code) throws MegaException {
        File dir = userDir(email);
        Properties p = readUser(dir);
        if (p == null || password == null || !password.equals(p.getProperty("password"))) {
            throw new MegaException(MegaException.WRONG_CREDENTIALS, "Wrong e-mail or password");
        }
        String wanted = p.getProperty("code", "");
        if (!wanted.isEmpty()) {
            if (code == null || code.isEmpty()) {
                throw new MegaException(MegaException.SECOND_FACTOR_REQUIRED, "Second factor required");
            }
            if (!wanted.equals(code.trim())) {
                throw new MegaException(MegaException.WRONG_CREDENTIALS, "Wrong second factor code");
            }
        }
        String token = UUID.randomUUID().toString();
        p.setProperty("session." + token, String.valueOf(System.currentTimeMillis()));
        writeUser(dir, p);
        new File(dir, "drive").mkdirs();
        user = dir;
        session = dir.getName() + ":" + token;
    }

    /** Signs in again with a session that login gave (getSession). */
    public synchronized void resumeSession(String session) throws MegaException {
        int i = session == null ? -1 : session.lastIndexOf(':');
        File dir = i < 0 ? null : userDir(session.substring(0, i));
        Properties p = dir == null ? null : readUser(dir);
        if (p == null || p.getProperty("session." + session.substring(i + 1)) == null) {
            throw new MegaException(MegaException.NOT_SIGNED_IN, "The session has ended, sign in again");
        }
        new File(dir, "drive").mkdirs();
        user = dir;
        this.session = session;
    }

    public synchronized String getSession() {
        return session;
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    /** Ends the session at the service too. */
    public synchronized void logout() throws MegaException {
        if (user == null) return;
        Properties p = readUser(user);
        if (p != null) {
            p.remove("session." + session.substring(session.lastIndexOf(':') + 1));
            writeUser(user, p);
        }
        user = null;
        session = null;
    }

    public synchronized String getMyEmail() throws MegaException {
        return signedIn().getName();
    }

    public synchronized String getMyName() throws MegaException {
        Properties p = readUser(signedIn());
        return p == null ? null : p.getProperty("name");
    }

    /** Total bytes the user may store; 0 for no limit. */
    public synchronized long getTotalQuota() throws MegaException {
        Properties p = readUser(signedIn());
        try {
            return p == null ? 0 : Long.parseLong(p.getProperty("quota", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Bytes stored in the drive and the trash. */
    public synchronized long getUsedQuota() throws MegaException {
        File dir = signedIn();
        return sizeOf(new File(dir, "drive")) + sizeOf(new File(dir, "trash"));
    }

    // ---- nodes

    public synchronized MegaNode getRootNode() throws MegaException {
        return node(new File(signedIn(), "drive"));
    }

    /** The node at this "/"-rooted path (names matched exactly), or null. */
    public synchronized MegaNode getNodeByPath(String path) throws MegaException {
        File file = new File(signedIn(), "drive");
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            if (name.equals(".") || name.equals("..")) return null;
            file = new File(file, name);
        }
        return file.exists() ? node(file) : null;
    }

    /** The files and folders in the folder, by name. */
    public synchronized List<MegaNode> getChildren(MegaNode parent) throws MegaException {
        signedIn();
        String[] names = parent.file.list();
        List<MegaNode> children = new ArrayList<>();
        if (names == null) return children;
        Arrays.sort(names);
        for (String name : names) {
            children.add(node(new File(parent.file, name)));
        }
        return children;
    }

    public synchronized MegaNode createFolder(String name, MegaNode parent) throws MegaException {
        File folder = child(parent, name);
        if (folder.exists()) {
            throw new MegaException(MegaException.ALREADY_EXISTS, "Already exists: " + name);
        }
        if (!folder.mkdir()) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot create folder " + name);
        }
        return node(folder);
    }

    /**
     * Uploads size bytes from in as the file name in parent, replacing a file of that name, with
     * the modification time mtime (seconds).
     */
    public MegaNode upload(InputStream in, long size, String name, MegaNode parent, long mtime,
            MegaTransferListener listener) throws MegaException, IOException {
        File target;
        File tmp;
        synchronized (this) {
            target = child(parent, name);
            long quota = getTotalQuota();
            long replaced = target.isFile() ? target.length() : 0;
            if (quota > 0 && getUsedQuota() - replaced + size > quota) {
                throw new MegaException(MegaException.OVER_QUOTA, "Storage quota exceeded");
            }
            File tmpDir = new File(signedIn(), "tmp");
            tmpDir.mkdirs();
            tmp = new File(tmpDir, UUID.randomUUID().toString());
        }
        try {
            long written;
            try (OutputStream out = new FileOutputStream(tmp)) {
                written = copy(in, out, listener);
            }
            if (written != size) {
                throw new MegaException(MegaException.INCOMPLETE,
                        "Upload incomplete: " + written + " of " + size + " bytes received");
            }
            return commit(tmp, target, mtime);
        } finally {
            tmp.delete();
        }
    }

    /** Copies the file node as name into parent, replacing a file of that name. */
    public synchronized MegaNode copyNode(MegaNode node, MegaNode parent, String name, long mtime)
            throws MegaException {
        if (!node.isFile() || !node.file.isFile()) {
            throw new MegaException(MegaException.BAD_ARGUMENT, "Only files can be copied");
        }
        File target = child(parent, name);
        File tmp = new File(new File(signedIn(), "tmp"), UUID.randomUUID().toString());
        try {
            tmp.getParentFile().mkdirs();
            Files.copy(node.file.toPath(), tmp.toPath());
            return commit(tmp, target, mtime);
        } catch (IOException e) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot copy " + node.getName(), e);
        } finally {
            tmp.delete();
        }
    }

    private synchronized MegaNode commit(File tmp, File target, long mtime) throws MegaException {
        if (target.isDirectory()) {
            throw new MegaException(MegaException.ALREADY_EXISTS, "A folder has this name: " + target.getName());
        }
        tmp.setLastModified(mtime * 1000);
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot store " + target.getName(), e);
        }
        return node(target);
    }

    public void download(MegaNode node, File dest, MegaTransferListener listener) throws MegaException, IOException {
        signedIn();
        if (!node.isFile() || !node.file.isFile()) {
            throw new MegaException(MegaException.NOT_FOUND, "Not found: " + node.getName());
        }
        try (InputStream in = new FileInputStream(node.file); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out, listener);
        }
    }

    /** Moves the node to the user's trash. */
    public synchronized void moveToRubbish(MegaNode node) throws MegaException {
        File trash = new File(signedIn(), "trash");
        checkRemovable(node);
        trash.mkdirs();
        File target = new File(trash, node.getName());
        for (int n = 1; target.exists(); n++) {
            target = new File(trash, node.getName() + " (" + n + ")");
        }
        if (!node.file.renameTo(target)) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot move to the trash: " + node.getName());
        }
    }

    /** Deletes the node and all it holds, not to the trash. */
    public synchronized void remove(MegaNode node) throws MegaException {
        signedIn();
        checkRemovable(node);
        if (!deleteTree(node.file)) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot delete " + node.getName());
        }
    }

    // ---- fingerprints: hex SHA-1 of the content

    public String getFingerprint(MegaNode node) throws MegaException {
        if (!node.isFile()) return null;
        String key = node.file.getPath();
        long size = node.file.length();
        long time = node.file.lastModified();
        String[] known = fingerprints.get(key);
        if (known != null && known[0].equals(String.valueOf(size)) && known[1].equals(String.valueOf(time))) {
            return known[2];
        }
        try (InputStream in = new FileInputStream(node.file)) {
            String fingerprint = getFingerprint(in);
            fingerprints.put(key, new String[] {String.valueOf(size), String.valueOf(time), fingerprint});
            return fingerprint;
        } catch (IOException e) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot read " + node.getName(), e);
        }
    }

    /** The fingerprint of content to upload. */
    public String getFingerprint(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        for (int n; (n = in.read(buffer)) > 0; ) {
            digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    // ---- the store

    private File signedIn() throws MegaException {
        if (user == null) throw new MegaException(MegaException.NOT_SIGNED_IN, "Not signed in");
        return user;
    }

    private File userDir(String email) {
        return email == null ? null : new File(store, email.trim().toLowerCase(Locale.ROOT));
    }

    private Properties readUser(File dir) throws MegaException {
        File file = dir == null ? null : new File(dir, "user.properties");
        if (file == null || !file.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot read the user data", e);
        }
        return p;
    }

    private void writeUser(File dir, Properties p) throws MegaException {
        try (OutputStream out = new FileOutputStream(new File(dir, "user.properties"))) {
            p.store(out, null);
        } catch (IOException e) {
            throw new MegaException(MegaException.STORE_FAILURE, "Cannot write the user data", e);
        }
    }

    private MegaNode node(File file) {
        String drive = new File(user, "drive").getPath();
        String path = file.getPath().substring(drive.length());
        int type = path.isEmpty() ? MegaNode.TYPE_ROOT : file.isDirectory() ? MegaNode.TYPE_FOLDER : MegaNode.TYPE_FILE;
        long handle = UUID.nameUUIDFromBytes((user.getName() + "/" + path).getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE;
        return new MegaNode(handle, path.isEmpty() ? "" : file.getName(), type, file);
    }

    private File child(MegaNode parent, String name) throws MegaException {
        signedIn();
        if (!parent.isFolder() || !parent.file.isDirectory()) {
            throw new MegaException(MegaException.NOT_FOUND, "No such folder: " + parent.getName());
        }
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\0') >= 0) {
            throw new MegaException(MegaException.BAD_ARGUMENT, "Invalid name: " + name);
        }
        return new File(parent.file, name);
    }

    private void checkRemovable(MegaNode node) throws MegaException {
        if (node.getType() == MegaNode.TYPE_ROOT) {
            throw new MegaException(MegaException.BAD_ARGUMENT, "The root folder cannot be deleted");
        }
        if (!node.file.exists()) {
            throw new MegaException(MegaException.NOT_FOUND, "Not found: " + node.getName());
        }
    }

    private static long copy(InputStream in, OutputStream out, MegaTransferListener listener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            total += n;
            if (listener != null) listener.onTransferUpdate(total);
        }
        return total;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File child : children) size += sizeOf(child);
        return size;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return file.delete();
    }
}
