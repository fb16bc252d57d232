/*
 * What PdfFontFactory reads of a font to write its PDF font descriptor: the PostScript name, the
 * outline format, the bounding box, flags and italic angle, the family name and the font file key.
 * Lengths are in the PDF's 1000-unit glyph space.
 */
package org.zallero.converter.font;

/**
 * 字体描述信息（PDF FontDescriptor 所需的字段）。
 *
 * <p>长度单位为 PDF 字形空间的 1000 单位。</p>
 */
public final class FontDescriptor
{
    /** 字形轮廓格式。 */
    public enum GlyphFormat
    {
        /** glyf 轮廓（TrueType）。 */
        TRUE_TYPE,
        /** CFF 轮廓。 */
        CFF
    }

    private final String renamedPostScriptName;
    private final GlyphFormat glyphFormat;
    private final float[] fontBBox;
    private final int flags;
    private final float italicAngle;
    private final String familyName;

    /**
     * @param renamedPostScriptName PDF 中使用的字体名（BaseFont、FontName）
     * @param glyphFormat 字形轮廓格式
     * @param fontBBox {xMin, yMin, xMax, yMax}
     * @param flags PDF 字体描述符标志
     * @param italicAngle 斜体角度
     * @param familyName 字族名
     */
    public FontDescriptor(String renamedPostScriptName, GlyphFormat glyphFormat, float[] fontBBox,
            int flags, float italicAngle, String familyName)
    {
        this.renamedPostScriptName = renamedPostScriptName;
        this.glyphFormat = glyphFormat;
        this.fontBBox = fontBBox;
        this.flags = flags;
        this.italicAngle = italicAngle;
        this.familyName = familyName;
    }

    /** PDF 中使用的字体名（BaseFont、FontName）。 */
    public String getRenamedPostScriptName()
    {
        return renamedPostScriptName;
    }

    public GlyphFormat getGlyphFormat()
    {
        return glyphFormat;
    }

    /** {xMin, yMin, xMax, yMax}。 */
    public float[] getFontBBox()
    {
        return fontBBox;
    }

    /** PDF 字体描述符标志（FixedPitch 1、Symbolic 4、Italic 64）。 */
    public int getFlags()
    {
        return flags;
    }

    public float getItalicAngle()
    {
        return italicAngle;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    /** 嵌入字体流在 FontDescriptor 中的键名：TrueType 为 FontFile2，CFF 为 FontFile3。 */
    public String getFontFileKey()
    {
        return glyphFormat == GlyphFormat.TRUE_TYPE ? "FontFile2" : "FontFile3";
    }
}
