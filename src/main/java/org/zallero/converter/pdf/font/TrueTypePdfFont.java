/*
 * A font file as the converter hands it to PdfFontFactory: its bytes and code byte length, read
 * with fontbox's OpenType parser (TrueType and CFF outlines alike) into a FontDescriptor, its
 * FontMetrics and the font program to embed. The caller fills getToUnicode as it shows glyphs;
 * prepareToUnicode turns that map into a ToUnicode CMap program.
 */
package org.zallero.converter.pdf.font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.zallero.converter.font.FontDescriptor;
import org.zallero.converter.font.FontMetrics;

/**
 * 可嵌入 PDF 的字体（TrueType 或 CFF 轮廓的 OpenType）。
 *
 * <p>描述符、度量与嵌入数据均取自字体文件自身的表；长度换算为 PDF 的 1000 单位字形空间。
 * {@link #getToUnicode()} 为字形 ID（Identity-H 下即 CID）→ Unicode 文本的映射，
 * 由调用方在输出字形时填充。</p>
 */
public final class TrueTypePdfFont
{
    /** ToUnicode CMap 中每个 bfchar 块的最大条目数。 */
    private static final int BFCHAR_BLOCK = 100;

    /** 嵌入字体流的数据。 */
    public static final class Embedded
    {
        private final byte[] data;

        Embedded(byte[] data)
        {
            this.data = data;
        }

        /** 要嵌入的字体程序：TrueType 为整个文件，CFF 为裸 {@code CFF } 表。 */
        public byte[] getData()
        {
            return data;
        }
    }

    private final Embedded embedded;
    private final boolean unicodeCmap;
    private final int codeByteLength;
    private final FontMetrics metrics;
    private final FontDescriptor descriptor;
    private final Map<Integer, String> toUnicode = new TreeMap<Integer, String>();

    /**
     * 从字体文件读取字型。
     *
     * @param data           字体文件内容
     * @param codeByteLength 编码字节长度
     * @throws IOException 字体文件无法解析
     */
    public TrueTypePdfFont(byte[] data, int codeByteLength) throws IOException
    {
        this.codeByteLength = codeByteLength;
        try (OpenTypeFont otf = new OTFParser().parse(new RandomAccessReadBuffer(data)))
        {
            final boolean cff = otf.isPostScript();
            embedded = new Embedded(cff ? otf.getTableBytes(otf.getTableMap().get("CFF ")) : data);
            boolean unicode = false;
            for (CmapSubtable sub : otf.getCmap().getCmaps())
            {
                // 平台 0（Unicode），或平台 3 的编码 1（BMP）/ 10（完整 Unicode）
                unicode |= sub.getPlatformId() == 0 || sub.getPlatformId() == 3
                        && (sub.getPlatformEncodingId() == 1 || sub.getPlatformEncodingId() == 10);
            }
            unicodeCmap = unicode;

            final float scale = 1000f / otf.getUnitsPerEm();
            final HorizontalMetricsTable hmtx = otf.getHorizontalMetrics();
            float[] widths = null;
            if (hmtx != null)
            {
                widths = new float[otf.getNumberOfGlyphs()];
                for (int gid = 0; gid < widths.length; gid++)
                {
                    widths[gid] = hmtx.getAdvanceWidth(gid) * scale;
                }
            }
            metrics = new FontMetrics(widths, otf.getHorizontalHeader().getAscender() * scale,
                    otf.getHorizontalHeader().getDescender() * scale);

            final HeaderTable head = otf.getHeader();
            final PostScriptTable post = otf.getPostScript();
            // Symbolic：字形按 CID 寻址，而非标准编码
            int flags = 4;
            if (post.getIsFixedPitch() != 0)
            {
                flags |= 1;
            }
            if (post.getItalicAngle() != 0f)
            {
                flags |= 64;
            }
            descriptor = new FontDescriptor(otf.getName(),
                    cff ? FontDescriptor.GlyphFormat.CFF : FontDescriptor.GlyphFormat.TRUE_TYPE,
                    new float[] { head.getXMin() * scale, head.getYMin() * scale,
                            head.getXMax() * scale, head.getYMax() * scale },
                    flags, post.getItalicAngle(), otf.getNaming().getFontFamily());
        }
    }

    public Embedded getEmbedded()
    {
        return embedded;
    }

    public String getFamilyName()
    {
        return descriptor.getFamilyName();
    }

    /** 字体的 cmap 是否含 Unicode 子表。 */
    public boolean hasUnicodeCmap()
    {
        return unicodeCmap;
    }

    public int getCodeByteLength()
    {
        return codeByteLength;
    }

    public FontMetrics getMetrics()
    {
        return metrics;
    }

    public FontDescriptor getDescriptor()
    {
        return descriptor;
    }

    /** 字形 ID → Unicode 文本（可变，由调用方填充）。 */
    public Map<Integer, String> getToUnicode()
    {
        return toUnicode;
    }

    /**
     * 按 {@link #getToUnicode()} 生成 ToUnicode CMap 程序文本（两字节码空间，目标为 UTF-16BE 十六进制）。
     *
     * @return CMap 文本；映射为空时为 {@code null}
     */
    public String prepareToUnicode()
    {
        if (toUnicode.isEmpty())
        {
            return null;
        }
        final HexFormat hex = HexFormat.of().withUpperCase();
        final StringBuilder sb = new StringBuilder("/CIDInit /ProcSet findresource begin\n12 dict begin\n"
                + "begincmap\n/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
                + "/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n"
                + "1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        final List<Map.Entry<Integer, String>> entries = new ArrayList<Map.Entry<Integer, String>>(
                toUnicode.entrySet());
        for (int start = 0; start < entries.size(); start += BFCHAR_BLOCK)
        {
            final List<Map.Entry<Integer, String>> block = entries.subList(start,
                    Math.min(start + BFCHAR_BLOCK, entries.size()));
            sb.append(block.size()).append(" beginbfchar\n");
            for (Map.Entry<Integer, String> e : block)
            {
                sb.append('<').append(hex.toHexDigits(e.getKey().shortValue())).append("> <")
                        .append(hex.formatHex(e.getValue().getBytes(StandardCharsets.UTF_16BE))).append(">\n");
            }
            sb.append("endbfchar\n");
        }
        return sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n").toString();
    }
}
