/*
 * Generates the game's binary resource files from strings.txt, questions.txt, a TrueType font and
 * the tables below. main fills shared static state through a fixed chain of steps: three tables
 * (indexTable of shorts, byteTable of bytes, intTable of ints) plus the frames and copies arrays.
 * Each step writes its own output file into the output folder, and main finally serialises the
 * three tables into file i. fonts and art must fill frames before sheets encodes them, and sheets
 * computes slot numbers that exist only after both have run.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Builds the resource files GameScreen reads (i, l, p, g0-g22, s, b0; layout in DATA.md) from
 * strings.txt, questions.txt and the tables below. The Maven build runs it:
 * java DataGen.java <this folder> <output folder> <TTF file>
 */
public class DataGen {
    /**
     * Number of frame ids; frames and copies are indexed by frame id, and sheetOf assigns each id
     * to exactly one of the 23 sheets.
     */
    static final int FRAMES = 1248;
    /**
     * Table sizes are fixed; each step writes its own section at fixed offsets, and entries no
     * step touches stay zero but are still serialised into file i.
     */
    static short[] indexTable = new short[4189];
    static byte[] byteTable = new byte[3894];
    static int[] intTable = new int[111];
    static BufferedImage[] frames = new BufferedImage[FRAMES];
    /**
     * Per-frame extra codes written after the pixels; null means none, and each code takes one
     * extra slot in sheets (frame 67 with three codes takes four).
     */
    static int[][] copies = new int[FRAMES][];
    /**
     * 120 UI strings plus five per question code, so question codes 0 to 494 fit (120 + 494 * 5 +
     * 4 = 2594).
     */
    static String[] strings = new String[2595];
    static File out;
    static Font font;

    // Key groups as MIDP key code + 50 (DATA.md §6)
    static final int UP = 49, DOWN = 48, LEFT = 47, RIGHT = 46, FIRE = 45, SOFT1 = 44;
    /**
     * Copied into indexTable from index 0 in main; its 28 entries end just before the font section
     * that starts at index 28.
     */
    static final int[] KEYS = {UP, 100, DOWN, 106, LEFT, 102, RIGHT, 104, FIRE, 103, SOFT1, UP, 100, DOWN, 106,
            FIRE, SOFT1, 103, 0, 0, 0, 0, 0, 0, RIGHT, 104, LEFT, 102};

    // Menu items: mode, property, state, label string (DATA.md §3)
    static final int[][] ITEMS = {{1, 4, 0, 14}, {3, 0, 0, 11}, {5, 0, 0, 17}, {1, 5, 0, 28}, {1, 3, 0, 76},
            {2, 1, 0, 7}, {3, 0, 0, 12}, {2, 1, 0, 19}, {0, 0, 2, 0}, {2, 1, 0, 27}, {2, 0, 0, 8}, {3, 1, 0, 20},
            {2, 0, 0, 5}, {2, 0, 0, 1}, {2, 0, 0, 2}, {2, 0, 0, 16}, {3, 0, 0, 21}, {3, 0, 0, 22}, {3, 0, 0, 23},
            {3, 0, 0, 24}, {3, 0, 0, 25}, {3, 0, 0, 26}, {3, 0, 0, 15}, {3, 0, 0, 13}, {0, 0, 2, 0},
            {3, 0, 0, 78}, {3, 0, 0, 79}, {3, 0, 0, 81}, {0, 0, 2, 0}};
    // Screen descriptors: type, title, entries/text kind, items or text string
    static final int[][] SCREENS = {
            {0, 84, 7, 1, 6, 23, 0, 22, 5, -1}, // 0 main menu (1 and 15 share it)
            null,
            {0, 85, 4, 10, 0, 22, 11}, // 2 pause menu
            {1, 76, 1, 87}, // 3 about
            {0, 14, 2, 2, 7}, // 4 options
            {1, 28, 1, 92}, // 5 how to play
            {1, 16, 1, 93}, // 6 more games
            {5, 11, 2, 16, 17}, // 7 continue / new game
            {5, 82, 4, 18, 19, 20, 21}, // 8 game mode
            {2, 12, 0}, // 9 high scores
            {2, 13, 0}, // 10 trophies
            {2, 15, 0}, // 11
            {5, 15, 2, 3, 4}, // 12 help
            {5, 83, 3, 25, 26, 27}, // 13 players
            {2, 0, 0}}; // 14 player set-up
    // Picture of each picture question: code 394 + i shows picture PICTURES[i]
    static final int[] PICTURES = {0, 1, 2};
    /**
     * Digit key k types the characters from TAP_STARTS[k] up to TAP_STARTS[k + 1]; for example,
     * key 2 covers 9 to 12, "abc2", and the last start, 43, equals the string length.
     */
    static final String MULTITAP = " 0.,'?!-1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9";
    static final int[] TAP_STARTS = {0, 2, 9, 13, 17, 21, 25, 29, 34, 38, 43};
    /**
     * One colour per character; art draws four portrait frames with each.
     */
    static final int[] CHARACTER_COLOURS = {0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0x8E24AA, 0xFB8C00,
            0x00ACC1, 0xD81B60, 0x6D4C41, 0x7CB342, 0x3949AB, 0xF4511E, 0x00897B, 0x9E9E9E};
    /**
     * Three glyph frame sets are drawn, one per colour; the tests count these exact RGB values on
     * screen.
     */
    static final int[] GLYPH_COLOURS = {0xFFFFFF, 0xFFD800, 0xFF9020};

    /**
     * Arguments are the input folder, the output folder and the font file, in that order; the font
     * is used at size 11 for all text and metrics.
     */
    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        font = Font.createFont(Font.TRUETYPE_FONT, new File(args[2])).deriveFont(11f);
        // The key table goes in first; the following steps fill the rest of indexTable, so this
        // call must come before file i is written.
        System.arraycopy(toShorts(KEYS), 0, indexTable, 0, KEYS.length);
        strings(in);
        fonts();
        art();
        sheets();
        menus();
        sounds();
        bitmaps();
        // File i is laid out as raw bytes first, then each short and each int big-endian, as
        // DataOutputStream writes them, with no length fields.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(byteTable);
        for (short s : indexTable) {
            data.writeShort(s);
        }
        for (int v : intTable) {
            data.writeInt(v);
        }
        write("i", bytes.toByteArray());
    }

    /**
     * The cast keeps only the low 16 bits; every KEYS value fits.
     */
    static short[] toShorts(int[] values) {
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (short) values[i];
        }
        return result;
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && text.charAt(i + 1) == 'n') {
                result.append('\n');
                i++;
            } else if (c == '\\' && text.charAt(i + 1) == 'u') {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // l: the 2595 strings (UI text 0-119, then five per question code); string sections
    static void strings(File in) throws IOException {
        // Ids absent from strings.txt stay empty instead of null, so writeUTF below never sees
        // null.
        java.util.Arrays.fill(strings, "");
        for (String line : lines(new File(in, "strings.txt"))) {
            // Limit 2 keeps any further tabs inside the text.
            String[] parts = line.split("\t", 2);
            strings[Integer.parseInt(parts[0])] = unescape(parts[1]);
        }
        for (String line : lines(new File(in, "questions.txt"))) {
            // Each question line is a code followed by five fields, stored without unescaping;
            // code 3 fills strings 135 to 139.
            String[] parts = line.split("\t");
            int code = Integer.parseInt(parts[0]);
            for (int j = 0; j < 5; j++) {
                strings[120 + code * 5 + j] = parts[1 + j];
            }
        }
        // Section starts at indexTable 1342 to 1395: ids 0 to 3 start at 0, and id n from 4 starts
        // at 120 + 50 * (n - 4), so id 5 starts at 170.
        for (int id = 0; id < 54; id++) {
            indexTable[1342 + id] = (short) (id < 4 ? 0 : 120 + 50 * (id - 4));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Each string gets a two-byte length prefix in modified UTF-8, in id order, so string n
        // lies after the n strings before it.
        for (String s : strings) {
            data.writeUTF(s);
        }
        write("l", bytes.toByteArray());
    }

    static List<String> lines(File file) throws IOException {
        List<String> result = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        result.removeIf(line -> line.startsWith("#") || line.isEmpty());
        return result;
    }

    // Bitmap fonts 3-7: 95 ASCII characters each ('?' first, the fallback); glyph frames 109 on,
    // one set per colour: fonts 3 and 6 white, 4 and 7 yellow (selected), 5 orange (titles)
    static void fonts() {
        // '?' comes first, then the other 94 printable ASCII characters from space to '~', 95 in
        // all.
        StringBuilder chars = new StringBuilder("?");
        for (char c = ' '; c < 127; c++) {
            if (c != '?') {
                chars.append(c);
            }
        }
        // Font f uses glyph set glyphSet[f]; f = 3 and 4 reuse sets 0 and 1, so only frames 109 to
        // 393 (three sets of 95) are drawn.
        int[] glyphSet = {0, 1, 2, 0, 1};
        // A 1x1 image suffices for the graphics context that supplies the metrics.
        FontMetrics metrics = image(1, 1).createGraphics().getFontMetrics(font);
        for (int f = 0; f < 5; f++) {
            // Each font's 95 entries start at f * 95 in the shared per-character tables; that
            // start goes into several section entries.
            int start = f * 95;
            indexTable[28 + f] = indexTable[34 + f] = indexTable[40 + f] = (short) start;
            indexTable[46 + f] = (short) start;
            indexTable[2893 + f] = (short) start;
            // Per-font height 15, the same height text gives every glyph frame.
            byteTable[3870 + f] = 15;
            for (int k = 0; k < 95; k++) {
                char c = chars.charAt(k);
                // Character code at 52 + start + k, advance width at byteTable[start + k], so
                // byteTable 0 to 474 holds the widths.
                indexTable[52 + start + k] = (short) c;
                byteTable[start + k] = (byte) metrics.charWidth(c);
                int frame = 109 + glyphSet[f] * 95 + k;
                // Stores frame + 1 so that 0 can mean no glyph, used for space; the yellow '?' (f
                // = 1, k = 0) is frame 204 and is stored as 205.
                indexTable[2899 + start + k] = (short) (c == ' ' ? 0 : frame + 1);
                frames[frame] = text(String.valueOf(c), GLYPH_COLOURS[glyphSet[f]]);
            }
        }
        // Total character count, 5 * 95 = 475.
        indexTable[51] = 5 * 95;
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Every drawing helper goes through this, so all shapes and text share antialiasing, the
     * colour given and the loaded font.
     */
    static Graphics2D paint(BufferedImage image, int rgb) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(rgb));
        g.setFont(font);
        return g;
    }

    static BufferedImage text(String s, int rgb) {
        // Width comes from the measured string, floored at 1 because an image cannot be zero wide;
        // height is 15 with the baseline at y = 12.
        BufferedImage image = image(Math.max(1, paint(image(1, 1), rgb).getFontMetrics().stringWidth(s)), 15);
        paint(image, rgb).drawString(s, 0, 12);
        return image;
    }

    static BufferedImage box(int w, int h, int rgb) {
        BufferedImage image = image(w, h);
        paint(image, rgb).fillRect(0, 0, w, h);
        return image;
    }

    static BufferedImage triangle(int w, int h, int rgb, int[] xs, int[] ys) {
        BufferedImage image = image(w, h);
        paint(image, rgb).fillPolygon(xs, ys, xs.length);
        return image;
    }

    static BufferedImage disc(int w, int h, int rgb) {
        BufferedImage image = image(w, h);
        paint(image, rgb).fillOval(0, 0, w, h);
        return image;
    }

    /**
     * A one-pixel-wide outer ring is white when marked and black otherwise; the interior is the
     * character colour with two eyes and a smile arc drawn in black.
     */
    static BufferedImage portrait(int w, int h, int rgb, boolean marked) {
        BufferedImage image = box(w, h, marked ? 0xFFFFFF : 0x000000);
        Graphics2D g = paint(image, rgb);
        g.fillRect(2, 2, w - 4, h - 4);
        g.setColor(Color.BLACK);
        g.fillOval(w / 2 - 6, h / 3 - 3, 4, 4);
        g.fillOval(w / 2 + 2, h / 3 - 3, 4, 4);
        g.drawArc(w / 2 - 7, h / 2 - 4, 14, 10, 200, 140);
        return image;
    }

    // Placeholder art: blank frames, plain shapes where a frame shows state (DATA.md §4.1)
    static void art() {
        // Frames are set by id; sheetOf decides which file each lands in, and ids set to image(w,
        // h) stay fully transparent at that size.
        frames[0] = disc(12, 12, 0xE53935);
        frames[2] = triangle(11, 6, 0xFFFFFF, new int[] {0, 11, 5}, new int[] {0, 0, 6});
        frames[5] = triangle(11, 6, 0xFFFFFF, new int[] {0, 11, 5}, new int[] {6, 6, 0});
        frames[3] = triangle(12, 12, 0xFFD800, new int[] {10, 10, 1}, new int[] {0, 12, 6});
        frames[4] = triangle(12, 12, 0xFFD800, new int[] {2, 2, 11}, new int[] {0, 12, 6});
        frames[6] = box(2, 10, 0x43A047);
        for (int c = 0; c < 14; c++) {
            frames[7 + c] = portrait(32, 32, CHARACTER_COLOURS[c], true);
            frames[21 + c] = portrait(32, 32, CHARACTER_COLOURS[c], false);
            frames[35 + c] = portrait(40, 35, CHARACTER_COLOURS[c], true);
            frames[49 + c] = portrait(40, 35, CHARACTER_COLOURS[c], false);
        }
        frames[63] = box(38, 38, 0x303030);
        frames[65] = box(38, 38, 0xFFD800);
        frames[64] = image(38, 38);
        frames[66] = image(24, 24);
        frames[67] = image(8, 8);
        frames[68] = image(23, 8);
        // Frames 67 and 68 carry three extra codes each, so each takes four slots.
        copies[67] = new int[] {4, 5, 2};
        copies[68] = new int[] {2, 1, 3};
        frames[85] = text("Back", 0xFFFFFF);
        frames[87] = text("No", 0xFFFFFF);
        frames[89] = text("OK", 0xFFFFFF);
        frames[91] = text("Menu", 0xFFFFFF);
        // Ten discs numbered 1 to 10; "10" starts at x = 9 instead of 13 because two digits are
        // wider.
        for (int t = 0; t < 10; t++) {
            BufferedImage icon = disc(32, 32, 0xFFB300);
            Graphics2D g = paint(icon, 0x000000);
            g.drawString(String.valueOf(t + 1), t == 9 ? 9 : 13, 21);
            frames[94 + t] = icon;
        }
        frames[104] = box(32, 32, 0x616161);
        frames[105] = image(48, 48);
        frames[107] = box(5, 20, 0x1E88E5);
        frames[108] = box(15, 20, 0x1E88E5);
        frames[1185] = image(24, 28);
        frames[1186] = image(8, 28);
        frames[1187] = image(8, 28);
        frames[1188] = box(3, 10, 0x43A047);
        frames[1189] = box(3, 10, 0x43A047);
        frames[1190] = image(15, 14);
        frames[1191] = image(4, 14);
        copies[1189] = new int[] {4};
        copies[1191] = new int[] {4};
        // Shrinking discs 12, 10, 8, 6 and 4 pixels wide in frames 1192 to 1196.
        for (int i = 0; i < 5; i++) {
            frames[1192 + i] = disc(12 - 2 * i, 12 - 2 * i, 0xE53935);
        }
        frames[1206] = box(64, 64, 0xFFFFFF);
        frames[1207] = disc(64, 64, 0xFFFFFF);
        frames[1208] = triangle(64, 64, 0xFFFFFF, new int[] {0, 64, 32}, new int[] {64, 64, 0});
        // Every id left unset gets a transparent 1x1 image, so sheets never meets null and every
        // id gets a record and a slot.
        for (int id = 0; id < FRAMES; id++) {
            if (frames[id] == null) {
                frames[id] = image(1, 1);
            }
        }
    }

    /**
     * Sheet 0 takes ids 0, 93 and 109 to 1179; ids below 1185 otherwise go to sheet 1, ids 1185 to
     * 1196 to sheet 2, ids 1197 to 1205 to sheets 3 to 11 one each, then four ids per sheet, so
     * 1247 gives 12 + 41 / 4 = 22.
     */
    static int sheetOf(int id) {
        if (id == 0 || id == 93 || (id >= 109 && id < 1180)) {
            return 0;
        }
        if (id < 1185) {
            return 1;
        }
        if (id < 1197) {
            return 2;
        }
        if (id < 1206) {
            return id - 1194;
        }
        return 12 + (id - 1206) / 4;
    }

    // g0-g22: frame records sheet by sheet, pixels as B,G,R,A; the slot tables
    static void sheets() throws IOException {
        // A running slot counter across all sheets: indexTable[1397 + sheet] holds a sheet's first
        // slot, 1421 + id holds each frame's slot, and index 1420 holds the total.
        int slot = 0;
        for (int sheet = 0; sheet < 23; sheet++) {
            indexTable[1397 + sheet] = (short) slot;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Ids go in ascending order within each sheet, which is the order records appear in
            // each g file.
            for (int id = 0; id < FRAMES; id++) {
                if (sheetOf(id) != sheet) {
                    continue;
                }
                BufferedImage image = frames[id];
                // Record layout: width and height as shorts, a 255 byte, pixels row by row, then a
                // count byte and that many code bytes.
                data.writeShort(image.getWidth());
                data.writeShort(image.getHeight());
                data.writeByte(255);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getRGB(x, y);
                        // Low byte first gives blue, green, red; the unsigned shift takes alpha
                        // without sign extension.
                        data.write(new byte[] {(byte) argb, (byte) (argb >> 8), (byte) (argb >> 16),
                                (byte) (argb >>> 24)});
                    }
                }
                int[] codes = copies[id] == null ? new int[0] : copies[id];
                data.writeByte(codes.length);
                for (int code : codes) {
                    data.writeByte(code);
                }
                indexTable[1421 + id] = (short) slot;
                slot += 1 + codes.length;
            }
            write("g" + sheet, bytes.toByteArray());
        }
        // Index 1420 sits just before the per-frame slots at 1421, which end at 2668 for frame
        // 1247.
        indexTable[1420] = (short) slot;
        // p: one palette (transparent, white, yellow, orange), for palette frames
        write("p", new byte[] {1, 4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xA0, (byte) 0xFC, (byte) 0x84});
    }

    /**
     * Concatenates the screen descriptors at indexTable 2690 + offset and records each screen's
     * start at 2761 + screen; screens without a descriptor (1 and 15) get offset 0, the main
     * menu's entries.
     */
    static void menus() {
        int offset = 0;
        for (int screen = 0; screen < 16; screen++) {
            int[] descriptor = screen < SCREENS.length ? SCREENS[screen] : null;
            if (descriptor == null) {
                indexTable[2761 + screen] = 0;
                continue;
            }
            indexTable[2761 + screen] = (short) offset;
            for (int v : descriptor) {
                indexTable[2690 + offset++] = (short) v;
            }
        }
        // The descriptors fill 69 of the 71 entries; the rest become -1 up to index 2760, just
        // before the start table.
        while (offset < 71) {
            indexTable[2690 + offset++] = -1;
        }
        // 29 items of four values at 2777 to 2892, ending just before the font entries at 2893.
        for (int id = 0; id < ITEMS.length; id++) {
            for (int j = 0; j < 4; j++) {
                indexTable[2777 + 4 * id + j] = (short) ITEMS[id][j];
            }
        }
    }

    // s: silent WAV placeholders for sounds 0-16 (one player slot each); 17 and 18 have none
    static void sounds() throws IOException {
        // 800 samples give a 844-byte WAV; sounds 0 to 16 each get a copy, concatenated in file s.
        byte[] wav = silentWav(800);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Per sound j: byteTable[3875 + j] is 3 for ids below 17 and 0 otherwise, indexTable[2671
        // + j] is j or 0, intTable[73 + j] is 20000 for sounds 4, 5, 17 and 18 and 1000 otherwise,
        // and intTable[92 + j] is the byte length, 0 when j has no data.
        indexTable[2669] = 17;
        indexTable[2670] = 0;
        intTable[54] = 0;
        for (int j = 0; j < 19; j++) {
            boolean playable = j < 17;
            byteTable[3875 + j] = (byte) (playable ? 3 : 0);
            indexTable[2671 + j] = (short) (playable ? j : 0);
            intTable[73 + j] = (j == 4 || j == 5 || j == 17 || j == 18) ? 20000 : 1000;
            intTable[92 + j] = playable ? wav.length : 0;
            if (playable) {
                bytes.write(wav);
            }
        }
        write("s", bytes.toByteArray());
    }

    /**
     * Builds a mono, 8000 Hz, 8-bit PCM WAV; DataOutputStream writes big-endian, so every header
     * number is byte-reversed into the little-endian order RIFF uses.
     */
    static byte[] silentWav(int samples) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("RIFF");
        // The RIFF size counts everything after its own eight bytes: 36 header bytes plus the
        // samples.
        data.writeInt(Integer.reverseBytes(36 + samples));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // In unsigned 8-bit PCM, 128 is the zero level, so every sample is silence.
            data.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // b0: multi-tap letters per digit key, their start offsets, the picture of each picture question
    static void bitmaps() throws IOException {
        // Layout of b0: bytes 0 to 42 hold the multi-tap characters, 51 to 61 the starts, and 62
        // to 64 the picture numbers; all other bytes stay zero.
        byte[] b0 = new byte[163];
        for (int i = 0; i < MULTITAP.length(); i++) {
            b0[i] = (byte) MULTITAP.charAt(i);
        }
        for (int i = 0; i < TAP_STARTS.length; i++) {
            b0[51 + i] = (byte) TAP_STARTS[i];
        }
        for (int i = 0; i < PICTURES.length; i++) {
            b0[62 + i] = (byte) PICTURES[i];
        }
        write("b0", b0);
    }
}
