/*
 * Turns TrueTypePdfFont instances into PDFBox Type0 fonts for a given PDDocument and keeps one
 * font per TrueTypePdfFont per document in a cache keyed by document reference. obtain checks that
 * cache and otherwise calls create. create either builds an Identity-H Type0 dictionary by hand
 * (buildType0, helped by buildWidths and cidSystemInfo) or tries PDType0Font.load first and falls
 * back to the hand-built dictionary. Both paths then attach a FlateDecode ToUnicode stream made
 * from the font's prepareToUnicode text. refreshToUnicode rewrites that stream later, but only for
 * fonts obtain has already cached for the same document, so obtain must run first.
 */
package org.zallero.converter.pdf.write;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadView;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.zallero.converter.font.FontDescriptor;
import org.zallero.converter.font.FontMetrics;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 字体工厂（Identity-H CID 字型）。
 *
 * <p>为每个逻辑字体创建对应的 PDF <b>Type0 字型</b>（含 CID 后代字体、
 * FontDescriptor、嵌入字体流）以及 <b>ToUnicode CMap</b>，并按
 * （PDDocument → 字体）实例缓存，同一文档内多个页面复用同一字型。</p>
 *
 * <p>优先使用 {@link PDType0Font#load} 加载；需要按 Identity CID 寻址的字体，
 * 或加载失败时，手工构建编码为 Identity-H 的 Type0 字典。</p>
 */
public final class PdfFontFactory
{
    private static final Logger logger = LoggerFactory.getLogger(PdfFontFactory.class);


    /** 按 PDDocument（按引用比较）→ 实例 的缓存。 */
    private final Map<PDDocument, Map<TrueTypePdfFont, PDFont>> cache
            = new IdentityHashMap<PDDocument, Map<TrueTypePdfFont, PDFont>>();

    /** Identity-H 可寻址的字形槽位上限。 */
    private static final int IDENTITY_H_GLYPHS = 65536;

    /** 构建 /W 数组时扫描的最大 CID 数。 */
    private static final int MAX_WIDTH_GLYPHS = 65536;

    /**
     * 返回给定字实例在目标文档中的 PDFont；不可用时返回 {@code null}。
     *
     * <p>结果按文档缓存，同一字实例在同一文档中只构建一次。
     * {@link PDType0Font#load} 抛出的 {@link Exception} 或 {@link LinkageError} 会被吞掉，
     * 并回退为手工构建 Type0 字典。</p>
     *
     * @param doc  目标 PDF 文档（字型、字体流与 ToUnicode 流均物化到此文档）
     * @param font 字实例
     * @return PDF Type0 字型；或为 {@code null}
     * @throws IOException 处理字体流时发生 IO 异常
     */
    public PDFont obtain(PDDocument doc, TrueTypePdfFont font) throws IOException
    {
        if (font == null)
        {
            return null;
        }
        // The per-document map is created on first use, even when creation then fails and nothing
        // gets stored in it.
        final Map<TrueTypePdfFont, PDFont> perDoc = cache.computeIfAbsent(doc,
                k -> new HashMap<TrueTypePdfFont, PDFont>());
        final PDFont existing = perDoc.get(font);
        if (existing != null)
        {
            return existing;
        }
        // A null result is not cached, so a font that cannot be built is attempted again on every
        // call.
        PDFont pdFont = create(doc, font);
        if (pdFont != null)
        {
            perDoc.put(font, pdFont);
        }
        return pdFont;
    }

    /**
     * 补充/刷新指定文档中已缓存字型的 ToUnicode CMap 流。
     *
     * <p>仅处理已通过 {@link #obtain} 缓存的字型，不会触发字型构建；
     * 每次调用都会重新生成 ToUnicode 流并覆盖 {@code COSName.TO_UNICODE}。</p>
     *
     * @param doc        目标 PDF 文档
     * @param fontsOnPage 需要刷新的 TrueTypePdfFont 集合
     * @throws IOException 处理 ToUnicode 流时发生 IO 异常
     */
    public void refreshToUnicode(PDDocument doc, Collection<TrueTypePdfFont> fontsOnPage) throws IOException
    {
        if (doc == null || fontsOnPage == null)
        {
            return;
        }
        for (TrueTypePdfFont font : fontsOnPage)
        {
            // Fonts without ToUnicode entries are skipped, so any stream already attached to them
            // is left as it is.
            if (font == null || font.getToUnicode() == null || font.getToUnicode().size() == 0)
            {
                continue;
            }
            // Reads the cache only, so a font never obtained for this document is skipped here and
            // not built.
            PDFont pdf = cachedFont(doc, font);
            if (pdf == null)
            {
                continue;
            }
            // 物化 ToUnicode 流（覆盖式写入）
            COSStream toUni = createToUnicode(doc, font);
            if (toUni != null)
            {
                // Each call creates a new stream in the document and replaces the reference, so
                // the font dictionary no longer points at the earlier stream.
                pdf.getCOSObject().setItem(COSName.TO_UNICODE, toUni);
            }
        }
    }

    /**
     * 取已缓存的 PDF 字型（仅供 {@link #refreshToUnicode} 复用，不触发构建）。
     */
    private PDFont cachedFont(PDDocument doc, TrueTypePdfFont font)
    {
        Map<TrueTypePdfFont, PDFont> perDoc = cache.get(doc);
        return perDoc == null ? null : perDoc.get(font);
    }

    // ------------------------------------------------------------------
    // 创建
    // ------------------------------------------------------------------

    private PDFont create(PDDocument doc, TrueTypePdfFont font) throws IOException
    {
        // Without embedded bytes nothing is cached, and the next obtain for this font tries again.
        if (font.getEmbedded() == null)
        {
            logger.warn("字体 {} 没有可嵌入数据，跳过 PDF 字体对象创建", font.getFamilyName());
            return null;
        }
        final byte[] embedded = font.getEmbedded().getData();

        //   1) 需要 Identity CID 的字体直接手工构造 Type0 字典。
        //   2) 其余先尝试 PDType0Font.load，失败（Exception / LinkageError）时吞掉并降级为手工构造。
        PDFont pdFont = null;
        if (requiresIdentityCid(font))
        {
            pdFont = buildType0(doc, font, embedded);
        }
        else
        {
            // embedSubset is false, so PDFBox is handed the whole byte array as given.
            try (InputStream in = new ByteArrayInputStream(embedded))
            {
                pdFont = PDType0Font.load(doc, in, false);
            }
            catch (Exception | LinkageError t)
            {
                // LinkageError is caught as well, so a missing or mismatched class in the loader
                // also ends in the hand-built path. Only the message is logged.
                logger.warn("PDFBox 无法加载字体 {}（{}），改用字体字典直接构造", font.getFamilyName(),
                        t.getMessage());
            }
        }
        // Reached after a failed load. buildType0 returns null only when the font has no
        // descriptor.
        if (pdFont == null)
        {
            pdFont = buildType0(doc, font, embedded);
        }
        if (pdFont == null)
        {
            return null;
        }

        // 无论哪条路径，都注入 ToUnicode CMap，保证文本可复制/可搜索。
        final COSStream toUnicode = createToUnicode(doc, font);
        // Set after either path, so it replaces any ToUnicode entry that PDType0Font.load may have
        // written.
        if (toUnicode != null)
        {
            pdFont.getCOSObject().setItem(COSName.TO_UNICODE, toUnicode);
        }
        return pdFont;
    }

    /**
     * 判断此字型是否必须跳过 {@code PDType0Font.load}，直接按 Identity CID 构建 Type0 字典
     * （{@code buildType0}）。
     *
     * <p>无可嵌入数据、没有 Unicode cmap、或编码字节长度大于 1 时返回 {@code true}。</p>
     */
    private static boolean requiresIdentityCid(TrueTypePdfFont font)
    {
        if (font.getEmbedded() == null)
        {
            return true;
        }
        if (!font.hasUnicodeCmap())
        {
            // The hand-built descendant sets no CIDToGIDMap, so for TrueType the PDF default
            // Identity mapping makes each CID equal its glyph ID.
            logger.debug("字体 {} 没有 cmap 表，按 Identity CID 手搓 Type0 字典（保证 CID == GID）",
                    font.getFamilyName());
            return true;
        }
        // For example, a code byte length of 2 returns true here, while a length of 1 falls
        // through to false.
        if (font.getCodeByteLength() > 1)
        {
            return true;
        }
        return false;
    }

    /**
     * 从 {@link TrueTypePdfFont#getMetrics()} 构造 {@code /W}（{@code [cid [w]]} 形式），
     * 为每个有宽度的 CID（含零宽字形）写入其 advance width。
     *
     * <p>扫描上界为 {@link #MAX_WIDTH_GLYPHS}；在出现过有效宽度之后，若连续超过 256 个槽位
     * 均无宽度则提前结束。没有任何有效宽度时返回 {@code null}。</p>
     */
    private static COSArray buildWidths(TrueTypePdfFont font)
    {
        final FontMetrics fm = font.getMetrics();
        // With no metrics or no advance widths, /W is omitted and every glyph takes DW 1000.
        if (fm == null || !fm.hasAdvanceWidth())
        {
            return null;
        }
        final COSArray wArr = new COSArray();
        int adds = 0;
        int lastWithWidth = -1;
        // Example: if only CIDs 3 and 10 have widths, the result is [3 [w3] 10 [w10]]. The scan
        // stops at CID 267 because 267 - 10 = 257 > 256. Empty slots before the first width never
        // stop it, since lastWithWidth is still -1.
        for (int cid = 0; cid < MAX_WIDTH_GLYPHS; cid++)
        {
            float adv = fm.getAdvanceWidth(cid);
            // A negative value means there is no glyph and is skipped; zero-advance glyphs such as
            // combining marks keep their 0 in /W.
            if (adv < 0f)
            {
                // 最后一个有效宽度之后超过 256 个槽位无宽度 → 跳出
                if (lastWithWidth >= 0 && cid - lastWithWidth > 256)
                {
                    break;
                }
                continue;
            }
            // Each CID gets its own one-element array and runs are not grouped, so /W holds two
            // entries per glyph that has a width.
            COSArray single = new COSArray();
            single.add(new COSFloat(adv));
            // 写法 [cid [w]]
            wArr.add(COSInteger.get(cid));
            wArr.add(single);
            adds++;
            lastWithWidth = cid;
        }
        return adds == 0 ? null : wArr;
    }

    /**
     * 构建 Identity-H 的 Type0（Subtype=Type0, Encoding=Identity-H）字典，
     * 后代字体类型按 {@link FontDescriptor#getGlyphFormat()} 决定：
     * <ul>
     *   <li>{@link FontDescriptor.GlyphFormat#TRUE_TYPE} —— {@code CIDFontType2}；</li>
     *   <li>其他 —— {@code CIDFontType0}，字体流 Subtype=CIDFontType0C。</li>
     * </ul>
     * 返回构建后的 PDType0Font，或为 {@code null}（描述符不可用）。
     */
    private PDFont buildType0(PDDocument doc, TrueTypePdfFont font, byte[] embedded)
            throws IOException
    {
        final FontDescriptor fd = font.getDescriptor();
        if (fd == null)
        {
            // Without a descriptor there is no name, bbox or flags to build from, so create ends
            // up returning null.
            return null;
        }

        COSDictionary fontDict = new COSDictionary();
        fontDict.setItem(COSName.TYPE, COSName.FONT);
        fontDict.setName(COSName.SUBTYPE, COSName.TYPE0.getName());
        fontDict.setName(COSName.BASE_FONT, fd.getRenamedPostScriptName());
        fontDict.setName(COSName.ENCODING, "Identity-H");
        // Placed empty now and filled at the end, once the descendant dictionary is complete.
        fontDict.setItem(COSName.DESCENDANT_FONTS, new COSArray());

        COSDictionary descendant = new COSDictionary();
        // Any format other than TRUE_TYPE is treated as CFF-based, which gives CIDFontType0 and a
        // CIDFontType0C font stream.
        final boolean isCff = fd.getGlyphFormat() != FontDescriptor.GlyphFormat.TRUE_TYPE;
        descendant.setItem(COSName.TYPE, COSName.FONT);
        descendant.setName(COSName.SUBTYPE,
                isCff
                        ? COSName.CID_FONT_TYPE0.getName()
                        : COSName.CID_FONT_TYPE2.getName());
        descendant.setName(COSName.BASE_FONT, fd.getRenamedPostScriptName());
        descendant.setItem(COSName.CIDSYSTEMINFO, cidSystemInfo());
        // FontBBox（后代字体与 FontDescriptor 共用）
        float[] bbox = fd.getFontBBox();
        // Each value is rounded to an integer, so -12.6 becomes -13. The same array instance is
        // then shared by the descendant and the descriptor.
        COSArray bboxArr = new COSArray();
        for (float v : bbox)
        {
            bboxArr.add(COSInteger.get(Math.round(v)));
        }
        descendant.setItem(COSName.FONT_BBOX, bboxArr);
        // 默认宽度 + 每 CID 宽度
        descendant.setInt(COSName.DW, 1000);
        COSArray wArr = buildWidths(font);
        if (wArr != null)
        {
            descendant.setItem(COSName.W, wArr);
        }

        COSDictionary fdDict = new COSDictionary();
        fdDict.setItem(COSName.TYPE, COSName.FONT_DESC);
        fdDict.setName(COSName.FONT_NAME, fd.getRenamedPostScriptName());
        fdDict.setInt(COSName.FLAGS, fd.getFlags());
        fdDict.setItem(COSName.FONT_BBOX, bboxArr);
        fdDict.setInt(COSName.ITALIC_ANGLE, Math.round(fd.getItalicAngle()));
        // When metrics are absent, the fallbacks 800 and -200 are used. CapHeight reuses the
        // ascent value instead of a separate cap height.
        fdDict.setInt(COSName.ASCENT, Math.round(font.getMetrics() == null ? 800 : ascent(font)));
        fdDict.setInt(COSName.DESCENT, Math.round(font.getMetrics() == null ? -200 : descent(font)));
        fdDict.setInt(COSName.CAP_HEIGHT, Math.round(font.getMetrics() == null ? 700 : ascent(font)));
        // StemV 给一个保守估计 80
        fdDict.setInt(COSName.STEM_V, 80);
        fdDict.setInt(COSName.MISSING_WIDTH, 1000);

        if (fd.getFamilyName() != null)
        {
            descendant.setString(COSName.FONT_FAMILY, fd.getFamilyName());
        }

        // 嵌入字体流：键名取自 getFontFileKey()；非 TrueType 时 Subtype=CIDFontType0C。
        RandomAccessReadBuffer fontBuf = new RandomAccessReadBuffer(embedded);
        // Wraps the whole embedded array as a view from offset 0 to its length. No document is
        // passed to COSStream and no filter is set, so Length1 is the raw byte count.
        COSStream fontStream = new COSStream(null, new RandomAccessReadView(fontBuf, 0, embedded.length));
        if (isCff)
        {
            fontStream.setName(COSName.SUBTYPE, "CIDFontType0C");
            fontStream.setInt(COSName.LENGTH1, embedded.length);
            fontStream.setItem(COSName.LENGTH2, COSInteger.ZERO);
            fontStream.setItem(COSName.LENGTH3, COSInteger.ZERO);
        }
        else
        {
            fontStream.setInt(COSName.LENGTH1, embedded.length);
        }
        // The key name is used exactly as getFontFileKey returns it and is not checked against the
        // Subtype chosen above.
        fdDict.setItem(COSName.getPDFName(fd.getFontFileKey()), fontStream);

        descendant.setItem(COSName.FONT_DESC, fdDict);
        // The cast holds because this entry was set to a COSArray when fontDict was created.
        COSArray descendantArr = (COSArray) fontDict.getItem(COSName.DESCENDANT_FONTS);
        descendantArr.add(descendant);

        // PDType0Font reads the descendant and encoding back out of fontDict, so every entry must
        // be in place before this constructor runs.
        return new PDType0Font(fontDict);
    }

    /**
     * Uses the same 800 and -200 fallbacks as buildType0.
     */
    private static float ascent(TrueTypePdfFont font)
    {
        return font.getMetrics() == null ? 800f : font.getMetrics().getAscent();
    }
    private static float descent(TrueTypePdfFont font)
    {
        return font.getMetrics() == null ? -200f : font.getMetrics().getDescent();
    }

    /** CIDSystemInfo 字典：Registry="Adobe", Ordering="Identity", Supplement=0。 */
    private static COSDictionary cidSystemInfo()
    {
        // Adobe/Identity/0 gives CIDs no character-collection meaning, which matches the
        // Identity-H encoding set on the Type0 dictionary.
        COSDictionary info = new COSDictionary();
        info.setString(COSName.REGISTRY, "Adobe");
        info.setString(COSName.ORDERING, "Identity");
        info.setInt(COSName.SUPPLEMENT, 0);
        return info;
    }

    /**
     * 为字型生成 ToUnicode CMap 流。
     * @param doc 目标 PDF 文档
     * @param font 字型
     * @return ToUnicode CMap 流；null 表示无映射
     */
    private static COSStream createToUnicode(PDDocument doc, TrueTypePdfFont font) throws IOException
    {
        // A null CMap text means the font gets no ToUnicode entry from either caller.
        String cmapText = font.prepareToUnicode();
        if (cmapText == null)
        {
            return null;
        }
        // Created through doc's COSDocument, so the stream belongs to the same document as the
        // font.
        COSStream stream = doc.getDocument().createCOSStream();
        // Closing the output stream finishes the Flate compression, so the try block must end
        // before the stream is returned.
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE))
        {
            // ISO-8859-1 writes each char below 256 as one byte. Any character above that range is
            // written as '?', so the CMap text is expected to stay in that range.
            os.write(cmapText.getBytes(StandardCharsets.ISO_8859_1));
        }
        return stream;
    }

    /** 返回 Identity-H 可寻址的字形槽位上限。 */
    public static int identityHGlyphCapacity()
    {
        return IDENTITY_H_GLYPHS;
    }
}
