/*
 * Reads the committed R.java line by line, filing each decimal "static int name = number;" under
 * the nearest preceding nested class name, so a LinkedHashMap holds "type/name" to number in file
 * order. It then walks the res folder. A file outside values adds its folder type and file name to
 * a set, and a values file adds the kind and name of every matched resource tag. Last, it writes
 * public.xml from the map: each id is declared and pinned, and any other entry is pinned only when
 * the set holds it.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes values/public.xml that pins each resource of the committed R.java that the res folder
 * holds to R.java's number, and declares every id of R.java. Arguments: R.java, res folder, out
 * folder.
 */
public class PublicIds {
    public static void main(String[] args) throws IOException {
        Map<String, String> numbers = new LinkedHashMap<>();   // "type/name" -> number
        String type = null;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            // A class line sets the type for the fields after it, e.g. "static final class
            // drawable" then "static int icon = 2131165312;" gives "drawable/icon".
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static int (\\w+)\\s*=\\s*(\\d+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) numbers.put(type + "/" + f.group(1), f.group(2));
        }
        Set<String> present = new TreeSet<>();
        Pattern value = Pattern.compile("<(string|color|dimen|style|bool|integer|string-array|array|item)\\b([^>]*)>");
        try (Stream<Path> files = Files.walk(Path.of(args[1]))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Folder qualifiers are dropped, and the file name loses its extension, so
                // drawable-hdpi/bg.9.png counts as drawable/bg.
                String dirType = file.getParent().getFileName().toString().split("-")[0];
                String name = file.getFileName().toString().replaceFirst("(\\.9)?\\.\\w+$", "");
                if (!dirType.equals("values")) {
                    present.add(dirType + "/" + name);
                    continue;
                }
                Matcher m = value.matcher(Files.readString(file));
                while (m.find()) {
                    // string-array is filed as array, and an item's type attribute overrides the
                    // tag, e.g. <item type="dimen" name="gap"> gives dimen/gap.
                    String kind = m.group(1).equals("string-array") ? "array" : m.group(1);
                    Matcher attr = Pattern.compile("(name|type)=\"([^\"]+)\"").matcher(m.group(2));
                    String resName = null;
                    while (attr.find()) {
                        if (attr.group(1).equals("name")) resName = attr.group(2);
                        else kind = attr.group(2);
                    }
                    // Dots become underscores to match R.java's field names, e.g. style Theme.App
                    // is recorded as style/Theme_App.
                    if (resName != null) present.add(kind + "/" + resName.replace('.', '_'));
                }
            }
        }
        List<String> out = new ArrayList<>();
        out.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.add("<resources>");
        for (Map.Entry<String, String> e : numbers.entrySet()) {
            String[] key = e.getKey().split("/");
            // An id gets an item declaration and then falls through to a public line as well,
            // whether or not res holds it.
            if (key[0].equals("id")) out.add("    <item type=\"id\" name=\"" + key[1] + "\"/>");
            else if (!present.contains(e.getKey())) continue;
            // Style names get their dots back, so style/Theme_App is written as Theme.App.
            String name = key[0].equals("style") ? key[1].replace('_', '.') : key[1];
            // The decimal number is printed as eight hex digits, e.g. 2131034112 becomes
            // 0x7f050000.
            out.add(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", key[0], name, Long.parseLong(e.getValue())));
        }
        out.add("</resources>");
        Files.createDirectories(Path.of(args[2]));
        Files.write(Path.of(args[2], "public.xml"), out);
    }
}
