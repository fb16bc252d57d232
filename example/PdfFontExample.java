/*
 * Example caller of PdfFontFactory, doing what the converter does: reads a font file into a
 * TrueTypePdfFont, obtains its PDF font, shows a text in it with two-byte Identity-H codes (each
 * code the glyph id from the font's Unicode cmap), fills the ToUnicode map and refreshes it, then
 * saves the PDF. Arguments: font file, code byte length, text, output PDF.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.write.PdfFontFactory;

/**
 * 示例：按转换器的方式调用 {@link PdfFontFactory}。
 */
public final class PdfFontExample
{
    public static void main(String[] args) throws Exception
    {
        final byte[] data = Files.readAllBytes(Path.of(args[0]));
        final TrueTypePdfFont font = new TrueTypePdfFont(data, Integer.parseInt(args[1]));
        final String text = args[2];
        try (PDDocument doc = new PDDocument())
        {
            final PDPage page = new PDPage();
            doc.addPage(page);
            final PdfFontFactory factory = new PdfFontFactory();
            final PDFont pdFont = factory.obtain(doc, font);
            if (pdFont == null)
            {
                System.err.println("无法为 " + args[0] + " 创建 PDF 字体");
                System.exit(1);
            }
            final PDResources resources = new PDResources();
            final COSName name = resources.add(pdFont);
            page.setResources(resources);

            final CmapLookup cmap = new OTFParser().parse(new RandomAccessReadBuffer(data)).getUnicodeCmapLookup();
            final StringBuilder codes = new StringBuilder();
            text.codePoints().forEach(cp ->
            {
                final int gid = cmap.getGlyphId(cp);
                codes.append(String.format("%04X", gid));
                font.getToUnicode().put(gid, new String(Character.toChars(cp)));
            });
            final String content = "BT /" + name.getName() + " 24 Tf 50 700 Td <" + codes + "> Tj ET";
            page.setContents(new PDStream(doc,
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.US_ASCII))));
            factory.refreshToUnicode(doc, List.of(font));

            doc.save(new File(args[3]));
            System.out.println("BaseFont: " + pdFont.getName());
            System.out.println("Descendant: " + ((PDType0Font) pdFont).getDescendantFont().getCOSObject()
                    .getNameAsString(COSName.SUBTYPE));
            System.out.println("Output: " + args[3]);
        }
    }
}
