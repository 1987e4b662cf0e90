/*
 * A read-only, non-focusable, word-wrapping text area that takes its colours, font and
 * transparency from the look-and-feel's label defaults, so it looks like a label that can wrap.
 * Incoming text has its line endings made uniform, and its count of explicit lines is kept. Once a
 * maximum width of 8 or more has been set through setMaximumWidth, _internSetMaxWidth measures the
 * text at that width and sets the row count and the preferred and maximum heights. setText repeats
 * that measurement for new text. The per-font sample glyph width and height used in the
 * measurement are cached in a static list that all instances share.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.TextUI;

/**
 * 独自のプロパティを持ったラベル.<br>
 * maxWidthの設定は、陽にsetMaximumWidthを実行して行うようになっている。
 */
public class LabelPane extends JTextArea {
	/**
	 * コンストラクタ.
	 * テキストなしで生成する
	 */
	public LabelPane() {
		this(null, 0, 0);
	}

	/**
	 * コンストラクタ.
	 * @param txt 表示するテキスト
	 */
	public LabelPane(String txt) {
		this(txt, 0, 0);
	}

	/**
	 * コンストラクタ.
	 * @param rows 表面上の行数
	 * @param columns 表面上の列数
	 */
	public LabelPane(int rows, int columns) {
		this(null, rows, columns);
	}

	/**
	 * コンストラクタ.
	 * @param txt 表示するテキスト
	 * @param rows 表面上の行数
	 * @param columns 表面上の列数
	 */
	public LabelPane(String txt, int rows, int columns) {
		// super() must come first, so sandardizeText passes the natural line count back through
		// the static ptxTemp, and the next line reads it before any other call can reuse that
		// Point.
		super(sandardizeText(txt, ptxTemp, true), rows, columns);
		// The raw text is kept before normalization; _internSetMaxWidth measures this copy.
		originalText = txt == null ? "" : txt;
		naturalLineCunt = ptxTemp.x;

		setLineWrap(true);
		setWrapStyleWord(true);
		setFocusable(false);
	}

	// viewの差し替え
	public void setUI(TextUI ui) {
		// Installing a UI resets the defaults, so the label look is applied again after every UI
		// change.
		super.setUI(ui);
		
		// textpane が利用しているLabelの色と合わせる
		Color c = UIManager.getColor("Label.background");
		// Copying into a plain Color stops it being a UIResource, so Swing will not replace it the
		// next time it installs defaults.
		if ( c != null ) c = new Color(c.getRGB());
		setBackground(c);
		
		c = UIManager.getColor("Label.foreground");
		if ( c != null ) c = new Color(c.getRGB());
		setForeground(c);

		Color dfg = UIManager.getColor("Label.disabledForeground");
		if ( dfg != null ) dfg = new Color(dfg.getRGB());
		else dfg = c;
		setDisabledTextColor(dfg);
		
		Font f = UIManager.getFont("Label.font");
		if ( f != null ) f = f.deriveFont(f.getSize2D());
		setFont(f);
		
		setOpaque(false);
		setEditable(false);
		// A null cursor makes the component take its parent's cursor instead of the text cursor.
		setCursor(null);
		setBorder(null);
	}

	/**
	 * 最大幅を設定する.
	 * これにより、preferedSizeが改めて再計算される。
	 * @param _maxWidth 最大幅
	 */
	public void setMaximumWidth(int _maxWidth) {
		// A height of -1 means no fixed height is forced.
		_internSetMaxWidth(_maxWidth, -1);
	}

	/**
	 * <code>setMaximumWidth()</code>メソッドでセットされた最新の値を取得する.
	 * 未設定の場合は推奨サイズの幅を返す。
	 */
	public int getCurrentMaxWidth() {
		// Values under 8 mean no width has been set, because _internSetMaxWidth never stores them.
		if ( maxWidth >= 8 ) {
			return maxWidth;
		}
		Dimension dm = getPreferredSize();
		if ( dm == null ) dm = getMaximumSize();
		return dm.width;
	}
	
	// 自然行数を取得する
	private static int getNaturalLines(String stext) {
		// Returns 1 for null or empty text, otherwise one per '\n', plus one more if text
		// follows the last '\n'. For example, "a\nb" gives 2 and "a\n" gives 1.
		int lineCount = 1;
		if ( ( stext != null ) && !stext.isEmpty() ) {
			lineCount = 0;
			int lastK = 0;
			int k = stext.indexOf('\n');
			while( k >= 0 ) {
				lineCount++;
				lastK = k + 1;
				k = stext.indexOf('\n', lastK);
			}
			if (  lastK < stext.length() ) {
				lineCount++;
			}
		}
		return lineCount;
	}
	
	/**
	 * Returns the text unchanged, with x=1, when it is null or has no CR or LF. Only the first
	 * matching branch runs: CRLF becomes LF, otherwise LFCR becomes two LFs, otherwise lone CR
	 * becomes LF. If checkDoubleSpaces is set and "\n\n" is already present, single LFs are
	 * doubled and existing pairs are kept, e.g. "a\n\nb\nc" → "a$TMP$b\nc" → "a$TMP$b\n\nc" →
	 * "a\n\nb\n\nc". Text with no existing pair keeps its single LFs.
	 */
	private static String sandardizeText(String oldText, Point pexTemp, boolean checkDoubleSpaces) {
		if (pexTemp != null) {
			pexTemp.x = 1;
			pexTemp.y = 0;
		}
		if ((oldText == null) || (oldText.indexOf('\n') < 0 && oldText.indexOf('\r') < 0) ) {
			return oldText;
		}

		// 行末表現を\nで統一
		StringBuilder bufFormatted = new StringBuilder(oldText);

		if ( oldText.indexOf("\r\n") >= 0 ) {
			StringUtils.replaceSubStrAll(bufFormatted, "\r\n", "\n");
		} else if ( oldText.indexOf("\n\r") >= 0 ) {
			// わざわざ\n\rがはいっているケースを想定
			StringUtils.replaceSubStrAll(bufFormatted, "\n\r", "\n\n");
		} else if ( ( oldText.indexOf("\r") >= 0 ) || ( oldText.indexOf("\n") >= 0 ) ) {
			if ( oldText.indexOf("\r") >= 0 ) {
				StringUtils.replaceSubStrAll(bufFormatted, "\r", "\n");
			}
			if ( checkDoubleSpaces ) {
				// すでに\n\nが含まれている場合は\n\nを$TMP$に置換し、
				// それ以外を\n→\n\nに置換して、$TMP$を\n\nに戻す
				if ( bufFormatted.indexOf("\n\n") >= 0 ) {
					StringUtils.replaceSubStrAll(bufFormatted, "\n\n", "$TMP$");
					if ( bufFormatted.indexOf("\n") > 0 ) {
						StringUtils.replaceSubStrAll(bufFormatted, "\n", "\n\n");
					}
					if ( bufFormatted.indexOf("$TMP$") >= 0 ) {
						StringUtils.replaceSubStrAll(bufFormatted, "$TMP$", "\n\n");
					}
				}
			}
		}
		String newText = bufFormatted.toString();
		
		int naturalLines = getNaturalLines(newText);

		if ( pexTemp != null ) {
			pexTemp.x = naturalLines;
			pexTemp.y = 0;
		}
		
		return newText;
	}
	
	/**
	 * Read once when the class loads; it changes both the sample strings and the width and height
	 * margins below.
	 */
	private final static boolean isENGNative = CUtils.isEnglishNative();
	private final static String TEST_STRW_ENG = "WWWWW";
	private final static String TEST_STRW_JAP = "こんにちは";
	private final static String TEST_STRW_SPN = "Hola";
	private final static String TEST_STRW_CHN = "你好你好啊";

	/**
	 * フォントごとのサンプル文字列の計測結果.
	 */
	static class SampleInfo {
		public Font usedFont = null;
		public int width = 0;  // 内部値の単位は、 ユーザー空間座標
		public int height = 0; // 内部値の単位は、 ユーザー空間座標
		
		SampleInfo(Font f) {
			usedFont = f;
			width = 0;
			height = 0;
		}
	}
	/**
	 * Gains one entry per distinct font and is never cleared.
	 */
	private static List<SampleInfo> sampleInbfoList = new ArrayList<SampleInfo>(); // とりあえず要素数＝０で生成

	// ロケールに応じた計測用サンプル文字列を返す
	public static String getSamlpleStr() {
		if ( ! isENGNative ) {
			if ( CUtils.isJapaneseLocale() ) {
				GraphicsUtilities.setDoubleByteLocale(true);
				return TEST_STRW_JAP;
			} else if ( CUtils.isSpanishLocale() ) {
				return TEST_STRW_SPN;
			} else if ( CUtils.isChineseLocale() ) {
				GraphicsUtilities.setDoubleByteLocale(true);
				return TEST_STRW_CHN;
			}
		}
		return TEST_STRW_ENG;
	}

	/**
	 * Matches first by identity, then by size, style and name, so fonts that differ only in other
	 * attributes share one entry.
	 */
	static SampleInfo getSampleInfo(Font theFont) {
		if ((sampleInbfoList != null && sampleInbfoList.size() > 0)) {
			// すでに同じFontインスタンスに関して計測されているものがあれば
			// それを返す
			// 同じフォントインスタンスではない場合があるので文字列比較を実施
			for (int k = 0; k < sampleInbfoList.size(); k++) {
				SampleInfo smpInfo = sampleInbfoList.get(k);
				if (smpInfo.usedFont == theFont) {
					return smpInfo;
				}
				if ((smpInfo.usedFont.getSize() == theFont.getSize()) &&
						(smpInfo.usedFont.getStyle() == theFont.getStyle()) &&
						(smpInfo.usedFont.getName().equals(theFont.getName()))
						) {
					return smpInfo;
				}
			}
		}

		// 未登録のフォントなので追加する
		SampleInfo info = new SampleInfo(theFont);
		sampleInbfoList.add(info);
		return info;
	}
	
	// 比較対象のテキストの平均幅（ユーザー空間単位、整数値）を返す
	private static int getSampleTextWidth(Font theFont) {
		SampleInfo smpInfo = getSampleInfo(theFont);

		int wideCharWidth = smpInfo.width;
		if ( wideCharWidth == 0 ) {
			// 英字固定比較
			wideCharWidth = ( (GraphicsUtilities.getTextWidth(TEST_STRW_ENG, theFont) + (TEST_STRW_ENG.length() - 1)) / TEST_STRW_ENG.length() + 1);

			if ( ! isENGNative ) {
				String sampleStr = getSamlpleStr();
				if ( ! sampleStr.equals(TEST_STRW_ENG) ) {
					int localWidth = ( (GraphicsUtilities.getTextWidth(sampleStr, theFont) + (sampleStr.length() - 1)) / sampleStr.length() + 1);
					if ( wideCharWidth < localWidth ) {
						wideCharWidth = localWidth;
					}
				}
			}
			smpInfo.width = wideCharWidth;
		}

		return wideCharWidth;
	}

	// 比較対象のテキストの平均高さ（ユーザー空間単位、整数値）を返す
	private static int getSampleTextHeight(Font theFont) {
		SampleInfo smpInfo = getSampleInfo(theFont);

		int heightE = smpInfo.height;
		if ( heightE == 0 ) {
			// 英字固定比較
			heightE = GraphicsUtilities.getTextHeight(TEST_STRW_ENG, theFont) + 1;
			if ( ! isENGNative ) {
				String sampleStr = getSamlpleStr();
				if ( ! sampleStr.equals(TEST_STRW_ENG) ) {
					int localHeight = GraphicsUtilities.getTextHeight(sampleStr, theFont) + 1;
					if ( heightE < localHeight ) {
						heightE = localHeight;
					}
				}
			}
			smpInfo.height = heightE;
		}

		return heightE;
	}

	/**
	 * Per-instance out-parameter for GraphicsUtilities; x receives a row count.
	 */
	private Point ptx2 = new Point(0, 0);
	private void _internSetMaxWidth(int _maxWidth, int _height) {
		// Changes under 3 are ignored and widths under 8 are rejected. maxWidth is stored before
		// the empty-text return, so an empty label still records its width.
		if ( ( Math.abs(maxWidth - _maxWidth) < 3 )
				|| ( _maxWidth < 8 ) ) return;  // 変更がない、又は小さすぎる場合
		
		int lastMaxWidth = maxWidth;
		int oldRows = getRows();
		
		maxWidth = _maxWidth;
		if ( originalText == null ) originalText = super.getText();

		if ( (originalText == null) || (originalText.length() <= 0) ) return;

		// フォントの幅はフォントごとに一度だけ計測される
		int wideCharWidth = getSampleTextWidth(getFont());
		// フォントの高さはフォントごとに一度だけ計測される
		int height1 = getSampleTextHeight(getFont());

		// 幅の設定で十分か否かをまずは判定
		int localWidth = GraphicsUtilities.getEstimaredRows(originalText, getFont(), maxWidth, ptx2);
		int estimatedRows = ptx2.x;
		Insets iset = getInsets();
		// 使用可能の幅を決定
		int reduced = iset.right + iset.left + (1 + wideCharWidth) / 2;
		if ( ! isENGNative ) {
			reduced += wideCharWidth;
		}
		
		Dimension prefSize = super.getPreferredSize();
		Dimension size = new Dimension(maxWidth, Math.max(prefSize.height, height1));

		if ( _height > 0 ) size.height = _height;

		boolean hasLineBreaks = ( originalText.indexOf("\n") >= 0 || originalText.indexOf("\r") >= 0 );

		// Text is measured again only when its estimated width comes within 3*reduced of maxWidth,
		// or when it has explicit breaks. For example, maxWidth 200 and reduced 6 give a threshold
		// of 182; below that, one row is assumed, later raised to estimatedRows.
		int minCheckWidth = maxWidth - 3 * reduced;
		int localRows = 1;
		if ( (localWidth >= minCheckWidth) || hasLineBreaks ) {
			// 実際の高さを計算して行数を求める
			int realHeight = GraphicsUtilities.getTextHeight(originalText, getFont(), maxWidth - reduced, ptx2);
			// Takes the larger of the reported rows and the ceiling of realHeight/height1, and
			// never less than the natural line count.
			int calcLines = Math.max(ptx2.x, (realHeight + (height1 - 1)) / height1);
			localRows = Math.max(calcLines, naturalLineCunt);
		}
		if ( localRows < estimatedRows ) {
			// 評価ミス対応
			localRows = estimatedRows;
		}

		// setText sets maxWidth to -1 before calling here, so after a text change lastMaxWidth is
		// -1 and the row count may shrink.
		if ( maxWidth <= lastMaxWidth && localRows < oldRows ) {
			// 最大横幅が増えていない場合は行数を減らさない
			localRows = oldRows;
		}		

		// 3 units of padding plus rows × row height, plus 1 per extra row for non-English natives.
		// For example, 3 rows of 16 give 51, or 53 for non-English natives.
		textHeight = 3 + ( localRows * getRowHeight() );
		if ( ( ! isENGNative ) && ( localRows > 1 ) ) {
			textHeight += localRows - 1;
		}

		// A preferred height below textHeight is raised to it. One more than height1 above it is
		// cut to textHeight + height1. Otherwise it is kept.
		if ( size.height < textHeight ) {
			size.height = textHeight;
		} else if ( size.height > textHeight ) {
			if ( Math.abs(size.height - textHeight) > height1 ) {
				size.height = textHeight + height1;  // +１行分の余裕を持つ
			}
		}

		if ( localRows != getRows() ) {
			setRows(localRows);
		}

		// The preferred height is stored, then the maximum height is matched to it, with its width
		// at least the requested maximum.
		super.setPreferredSize(size);
		Dimension dmMax = getMaximumSize();
		if ( dmMax.height != size.height ) {
			dmMax.height = size.height;
			if ( dmMax.width < _maxWidth ) dmMax.width = _maxWidth;
			super.setMaximumSize(dmMax);
		}
	}

	@SuppressWarnings("static-access")
	public Dimension getMinimumSize() {
		// Measures the normalized text from getText(), not originalText, and may raise the cached
		// textHeight as a side effect.
		Dimension minSize = super.getMinimumSize();
		if ( this.maxWidth > 0 ) {
			String text = getText();
			int realHeight = GraphicsUtilities.getTextHeight(text, getFont(), maxWidth, true);
			if ( this.textHeight < realHeight ) this.textHeight = realHeight;
			if ( minSize.height < this.textHeight ) minSize.height = this.textHeight;
		}
		return minSize;
	}

	@SuppressWarnings("static-access")
	public Dimension getMaximumSize() {
		// When no width is set, the maximum height equals the preferred height, so layouts do not
		// stretch the label vertically. When textHeight is unset (setText makes it -1), it is
		// measured here and cached.
		Dimension size = super.getMaximumSize();
		Dimension prefSize = this.getPreferredSize();
		
		if ( this.maxWidth > 0 ) {
			String text = getText();
			if ( this.textHeight <= 0  ) this.textHeight = GraphicsUtilities.getTextHeight(text, getFont(), maxWidth, true);
			size.width = Math.max(this.maxWidth, prefSize.width);
			size.height = Math.max(this.textHeight, prefSize.height);
		} else {
			size.height = prefSize.height;
		}
		
		return size;
	}

	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
	}

	public void setSize(Dimension d) {
		super.setSize(d);
	}

	public void setBounds(Rectangle bounds) {
		super.setBounds(bounds);
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}
	
	public final void setText(String str) {
		// Clearing textHeight makes getMaximumSize measure again; the natural count stays 1 unless
		// the text has breaks.
		textHeight = -1;
		naturalLineCunt = 1;

		this.originalText = str == null ? "" : str;
		
		if ( (str != null) && (str.length() > 0) && ( str.indexOf('\n') >= 0 || str.indexOf('\r') >= 0
				) ) {
			// checkDoubleSpaces is false here, unlike in the constructor, so single LFs are not
			// doubled.
			String stdText = sandardizeText(str, ptxTemp, false);
			super.setText(stdText);
			naturalLineCunt = ptxTemp.x;
		} else {
			super.setText(str);
		}
		// maxWidth is set to -1 first so the less-than-3 check does not skip the update and the
		// row count is free to shrink.
		if ( maxWidth >= 8 ) {
			int lastWidth = maxWidth;
			maxWidth = -1;
			_internSetMaxWidth(lastWidth, -1);
		}
	}

	public final int getLineHeight() {
		return getRowHeight();
	}
	

	/**
	 * このラベルに最適な高さを取得する.
	 * @return テキスト全体の高さ。未計算の場合は1行の高さ
	 */
	public int getTextTotalHeight() {
		return textHeight > 0 ? textHeight : getLineHeight();
	}
	
	private int maxWidth = -1;  // 最大幅 ( 桁数ではない )
	private int textHeight = -1;  // テキスト全部の高さ ( ユーザー単位、整数値 )
	private String originalText = "";  // 最新のテキスト ( 初期化で値が設定されない可能性があるケースに対応 )
	private int naturalLineCunt = 1;  // 自然な行数 \n または \r による行分け数
	/**
	 * A static scratch point shared by all instances; its x is meaningful only right after
	 * sandardizeText returns.
	 */
	private static Point ptxTemp = new Point(-1, -1);

}
