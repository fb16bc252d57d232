/*
 * Tests that PdfFontFactory turns a TrueTypePdfFont into a Type0 PDF font whose dictionaries match
 * the font's own tables, and that it fills in ToUnicode afterwards. Each test reads system font
 * files, builds a TrueTypePdfFont, calls obtain on a fresh PDDocument and inspects the resulting
 * COS dictionaries. The tests also check the factory's cache: the same font in the same document
 * gives the same PDFont. They also check that refreshToUnicode only writes maps for font instances
 * that obtain has already seen in that document.
 */
package org.zallero.converter.pdf.write;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.zallero.converter.pdf.font.TrueTypePdfFont;

/** 在 Debian 字体 DejaVuSans.ttf（fonts-dejavu-core）与 FreeSans.otf（fonts-freefont-otf）上测试。 */
class PdfFontFactoryTest
{
    /**
     * Absolute paths, so the tests need these fonts installed; without them Files.readAllBytes
     * throws and the test fails.
     */
    private static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private static final Path FREESANS = Path.of("/usr/share/fonts/opentype/freefont/FreeSans.otf");

    /**
     * JUnit builds a new test-class instance for each test method by default, so each test starts
     * with an empty factory cache.
     */
    private final PdfFontFactory factory = new PdfFontFactory();

    /**
     * Throws ClassCastException if obtain returned anything other than a PDType0Font.
     */
    private static COSDictionary descendant(PDFont font)
    {
        return ((PDType0Font) font).getDescendantFont().getCOSObject();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so an ASCII CMap program reads back exactly and can
     * be compared with the string from prepareToUnicode.
     */
    private static String text(COSStream stream) throws Exception
    {
        return new String(stream.createInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void obtainBuildsIdentityHTrueTypeFromTheFontTables() throws Exception
    {
        final byte[] data = Files.readAllBytes(DEJAVU);
        final TrueTypePdfFont font = new TrueTypePdfFont(data, 2);
        try (PDDocument doc = new PDDocument(); PDDocument other = new PDDocument();
                OpenTypeFont otf = new OTFParser().parse(new RandomAccessReadBuffer(data)))
        {
            final PDFont pdFont = factory.obtain(doc, font);
            final COSDictionary dict = pdFont.getCOSObject();
            assertEquals("Type0", dict.getNameAsString(COSName.SUBTYPE));
            assertEquals("Identity-H", dict.getNameAsString(COSName.ENCODING));
            assertEquals("DejaVuSans", dict.getNameAsString(COSName.BASE_FONT));
            final COSDictionary cid = descendant(pdFont);
            assertEquals("CIDFontType2", cid.getNameAsString(COSName.SUBTYPE));

            // This is the same scale TrueTypePdfFont uses to convert font units to the 1000-unit
            // glyph space, so expected values are computed the same way the font computes them.
            final float scale = 1000f / otf.getUnitsPerEm();
            final COSArray w = (COSArray) cid.getDictionaryObject(COSName.W);
            // 每个字形都写入 /W，零宽字形（组合符号等）也不例外
            assertEquals(2 * otf.getNumberOfGlyphs(), w.size());
            // Each /W pair is a glyph id followed by a one-element width array, so element i is
            // the gid and element i+1 holds its width.
            for (int i = 0; i < w.size(); i += 2)
            {
                final int gid = ((COSNumber) w.getObject(i)).intValue();
                assertEquals(otf.getAdvanceWidth(gid) * scale,
                        ((COSNumber) ((COSArray) w.getObject(i + 1)).getObject(0)).floatValue(), 0.01f);
            }

            final COSDictionary fd = (COSDictionary) cid.getDictionaryObject(COSName.FONT_DESC);
            // For glyf outlines the embedded FontFile2 stream is the whole font file, byte for
            // byte.
            assertArrayEquals(data, ((COSStream) fd.getDictionaryObject(COSName.FONT_FILE2)).createInputStream()
                    .readAllBytes());
            // DejaVuSans is not fixed pitch and has italic angle 0, so only the Symbolic bit 4 is
            // set.
            assertEquals(4, fd.getInt(COSName.FLAGS));
            assertEquals(0, fd.getInt(COSName.ITALIC_ANGLE));
            assertEquals(Math.round(otf.getHorizontalHeader().getAscender() * scale), fd.getInt(COSName.ASCENT));
            assertEquals(Math.round(otf.getHorizontalHeader().getDescender() * scale), fd.getInt(COSName.DESCENT));
            assertEquals(Math.round(otf.getHeader().getXMin() * scale),
                    ((COSArray) fd.getDictionaryObject(COSName.FONT_BBOX)).getInt(0));

            // A second obtain with the same document and font returns the cached object, but a
            // different document gets its own PDFont.
            assertSame(pdFont, factory.obtain(doc, font));
            assertNotSame(pdFont, factory.obtain(other, font));
        }
    }

    @Test
    void obtainWithOneByteCodesLoadsThroughPdfBoxAndReplacesToUnicode() throws Exception
    {
        final TrueTypePdfFont font = new TrueTypePdfFont(Files.readAllBytes(DEJAVU), 1);
        // The map is filled before obtain here, so the ToUnicode stream the factory writes for
        // one-byte codes must equal prepareToUnicode's text for this single entry.
        font.getToUnicode().put(36, "A");
        try (PDDocument doc = new PDDocument())
        {
            final PDFont pdFont = factory.obtain(doc, font);
            // 手工构建的字典总会写 MissingWidth，PDFBox 不写
            assertFalse(((COSDictionary) descendant(pdFont).getDictionaryObject(COSName.FONT_DESC))
                    .containsKey(COSName.MISSING_WIDTH));
            assertEquals(font.prepareToUnicode(),
                    text((COSStream) pdFont.getCOSObject().getDictionaryObject(COSName.TO_UNICODE)));
        }
    }

    @Test
    void obtainEmbedsCffOutlinesAsCidFontType0CEvenWhenPdfBoxCannotLoadThem() throws Exception
    {
        final byte[] data = Files.readAllBytes(FREESANS);
        // Both code byte lengths must give the same CFF embedding.
        for (int codeByteLength = 1; codeByteLength <= 2; codeByteLength++)
        {
            final TrueTypePdfFont font = new TrueTypePdfFont(data, codeByteLength);
            try (PDDocument doc = new PDDocument())
            {
                final COSDictionary cid = descendant(factory.obtain(doc, font));
                assertEquals("CIDFontType0", cid.getNameAsString(COSName.SUBTYPE));
                final COSStream file = (COSStream) ((COSDictionary) cid.getDictionaryObject(COSName.FONT_DESC))
                        .getDictionaryObject(COSName.FONT_FILE3);
                assertEquals("CIDFontType0C", file.getNameAsString(COSName.SUBTYPE));
                final byte[] cff = file.createInputStream().readAllBytes();
                // A bare CFF table starts with header major version 1, and it is shorter than the
                // OpenType file that contains it; together these show only the CFF table was
                // embedded.
                assertEquals(1, cff[0]);
                assertTrue(cff.length < data.length);
            }
        }
    }

    @Test
    void descriptorFlagsFollowThePostTable() throws Exception
    {
        // DejaVuSansMono：等宽（1）+ Symbolic（4）；FreeSansOblique：Symbolic（4）+ 斜体（64），斜角 -12
        final Object[][] cases = { { "truetype/dejavu/DejaVuSansMono.ttf", 5, 0 },
                { "opentype/freefont/FreeSansOblique.otf", 68, -12 } };
        for (Object[] c : cases)
        {
            try (PDDocument doc = new PDDocument())
            {
                final TrueTypePdfFont font = new TrueTypePdfFont(
                        Files.readAllBytes(Path.of("/usr/share/fonts/" + c[0])), 2);
                final COSDictionary fd = (COSDictionary) descendant(factory.obtain(doc, font))
                        .getDictionaryObject(COSName.FONT_DESC);
                // c[1] is the boxed Integer expected flags and c[2] the expected italic angle,
                // compared with the ints read from the descriptor.
                assertEquals(c[1], fd.getInt(COSName.FLAGS));
                assertEquals(c[2], fd.getInt(COSName.ITALIC_ANGLE));
            }
        }
    }

    @Test
    void obtainNullFontGivesNull() throws Exception
    {
        try (PDDocument doc = new PDDocument())
        {
            // Null input gives null rather than an exception; callers such as the example check
            // for it.
            assertNull(factory.obtain(doc, null));
        }
    }

    @Test
    void refreshToUnicodeWritesTheFilledMapForObtainedFontsOnly() throws Exception
    {
        final byte[] data = Files.readAllBytes(DEJAVU);
        final TrueTypePdfFont font = new TrueTypePdfFont(data, 2);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument(); PDDocument other = new PDDocument())
        {
            final PDPage page = new PDPage();
            doc.addPage(page);
            final PDFont pdFont = factory.obtain(doc, font);
            page.setResources(new PDResources());
            final COSName name = page.getResources().add(pdFont);
            // 36、69、79 为 DejaVuSans 中 A、b、l 的字形 ID
            page.setContents(new PDStream(doc, new ByteArrayInputStream(("BT /" + name.getName()
                    + " 24 Tf 50 700 Td <002400450045> Tj ET").getBytes(StandardCharsets.US_ASCII))));
            // 2 entries here plus 148 in the loop (gids 1000 to 1147) make 150 entries, which
            // prepareToUnicode splits into bfchar blocks of 100 and 50.
            font.getToUnicode().put(36, "A");
            font.getToUnicode().put(69, "b");
            for (int gid = 1000; gid < 1148; gid++)
            {
                // These code points lie beyond the BMP, so each maps to a surrogate pair and is
                // written as four UTF-16BE bytes.
                font.getToUnicode().put(gid, new String(Character.toChars(0x1F600 + gid)));
            }
            // A new TrueTypePdfFont with the same bytes is a separate instance that obtain never
            // saw, and the other document never had this font obtained. Neither call may write
            // ToUnicode into pdFont.
            factory.refreshToUnicode(doc, List.of(new TrueTypePdfFont(data, 2)));
            factory.refreshToUnicode(other, List.of(font));
            assertNull(pdFont.getCOSObject().getDictionaryObject(COSName.TO_UNICODE));

            factory.refreshToUnicode(doc, List.of(font));
            final COSStream toUnicode = (COSStream) pdFont.getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
            final String cmap = text(toUnicode);
            assertTrue(cmap.contains("100 beginbfchar") && cmap.contains("50 beginbfchar"), cmap);
            // With an empty map prepareToUnicode returns null, and the factory leaves the existing
            // stream in place. The saved PDF therefore still carries the 150-entry map.
            font.getToUnicode().clear();
            factory.refreshToUnicode(doc, List.of(font));
            assertSame(toUnicode, pdFont.getCOSObject().getDictionaryObject(COSName.TO_UNICODE));
            doc.save(out);
        }
        // Reload the saved bytes to check that extraction works from the written file, not from
        // in-memory objects.
        try (PDDocument saved = Loader.loadPDF(out.toByteArray()))
        {
            // The content shows codes 0x0024, 0x0045 and 0x0045, that is gids 36, 69 and 69, which
            // map through ToUnicode to A, b and b.
            assertEquals("Abb", new PDFTextStripper().getText(saved).trim());
            final PDType0Font loaded = (PDType0Font) saved.getPage(0).getResources()
                    .getFont(saved.getPage(0).getResources().getFontNames().iterator().next());
            // gid 1147 was never shown on the page, but its mapping from the last bfchar block
            // still resolves to U+1F600 + 1147.
            assertEquals(new String(Character.toChars(0x1F600 + 1147)), loaded.toUnicode(1147));
        }
    }
}
