/*
 * The advance widths, ascent and descent of a font, in the PDF's 1000-unit glyph space, as
 * PdfFontFactory writes them into /W and the font descriptor.
 */
package org.zallero.converter.font;

/**
 * 字体度量（单位为 PDF 字形空间的 1000 单位）。
 */
public final class FontMetrics
{
    /** 按字形 ID 的前进宽度；字体没有 hmtx 时为 {@code null}。 */
    private final float[] advanceWidths;
    private final float ascent;
    private final float descent;

    public FontMetrics(float[] advanceWidths, float ascent, float descent)
    {
        this.advanceWidths = advanceWidths;
        this.ascent = ascent;
        this.descent = descent;
    }

    /** 字体是否带有前进宽度（hmtx）。 */
    public boolean hasAdvanceWidth()
    {
        return advanceWidths != null;
    }

    /** 返回字形 ID 的前进宽度；超出字形数时为 -1（无宽度）。 */
    public float getAdvanceWidth(int cid)
    {
        if (advanceWidths == null || cid < 0 || cid >= advanceWidths.length)
        {
            return -1f;
        }
        return advanceWidths[cid];
    }

    public float getAscent()
    {
        return ascent;
    }

    /** 下行高度（为负）。 */
    public float getDescent()
    {
        return descent;
    }
}
