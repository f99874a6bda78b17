import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step: unpacks the library AARs that Maven copied to target/aars (resources and manifest to target/aar/NAME,
 * class files to the class output), then compiles the app's resources and theirs and links them through aapt2, which
 * writes R for the app and every library package, and the resource apk that Robolectric loads. build/stable-ids.txt
 * keeps the attrs that app.base.ui.AttributeIdGroups names by literal id at those ids.
 *
 * Arguments: basedir, build directory.
 */
public class AndroidResources {
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path aarDir = target.resolve("aars"), unpacked = target.resolve("aar");
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
        Collections.sort(aars);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = unpacked.resolve(name);
            Path classes = target.resolve(name.startsWith("androidx.test.") ? "test-classes" : "classes");
            unpack(aar, out, classes, base.resolve("stubs"));
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                if (m.find() && !packages.contains(m.group(1)) && !name.startsWith("androidx.test.")) packages.add(m.group(1));
            }
            if (Files.isDirectory(out.resolve("res")) && !name.startsWith("androidx.test.")) resDirs.add(out.resolve("res").toString());
        }
        packages.add("com.tapjoy.sdk"); // the Tapjoy SDK is not served (stubs/com/tapjoy): its R names come from the app's table
        Path gen = target.resolve("generated-sources/aapt"), compiled = target.resolve("aapt/compiled");
        Files.createDirectories(gen);
        Files.createDirectories(compiled);
        List<String> cmd = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay",
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--stable-ids", base.resolve("build/stable-ids.txt").toString()));
        resDirs.add(0, base.resolve("src/main/res").toString());
        Collections.reverse(resDirs); // aapt2 lets the last overlay win, as aapt let the first directory
        for (String r : resDirs) {
            String zip = compiled.resolve(Paths.get(r).getParent().getFileName() + ".zip").toString();
            run(List.of("aapt2", "compile", "--dir", r, "-o", zip));
            cmd.add("-R"); cmd.add(zip);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("--custom-package", "com.erra.dating.app", "--extra-packages", String.join(":", packages),
                "--java", gen.toString(), "-o", target.resolve("aapt/resources.ap_").toString()));
        run(cmd);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed");
    }

    static void unpack(Path aar, Path out, Path classes, Path stubs) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unjar(new ZipInputStream(new FilterInputStream(zin) { public void close() {} }), classes, stubs);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, zin.readAllBytes());
                }
            }
        }
    }

    /** Unpacks a jar's files, but for the library classes that a stand-in under stubs/ replaces. */
    static void unjar(ZipInputStream jar, Path classes, Path stubs) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            if (e.getName().endsWith(".class") && Files.exists(stubs.resolve(e.getName().replaceAll("(\\$.*)?\\.class$", ".java")))) continue;
            Path f = classes.resolve(e.getName());
            Files.createDirectories(f.getParent());
            byte[] data = jar.readAllBytes();
            Files.write(f, e.getName().endsWith(".class") ? jetify(data) : data);
        }
    }

    /** Old support-library names that a library AAR still uses, and their AndroidX classes (what Jetifier does). */
    static final Map<String, String> SUPPORT_TO_ANDROIDX = Map.of(
            "android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager");

    /** Rewrites the class file's UTF-8 constants that name an old support-library class. */
    static byte[] jetify(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 64);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    String utf = in.readUTF();
                    String mapped = utf;
                    for (Map.Entry<String, String> m : SUPPORT_TO_ANDROIDX.entrySet()) mapped = mapped.replace(m.getKey(), m.getValue());
                    changed |= !mapped.equals(utf);
                    out.writeUTF(mapped);
                    break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                default: out.writeInt(in.readInt()); break;
            }
        }
        if (!changed) return data;
        out.write(in.readAllBytes());
        return buf.toByteArray();
    }
}
