/*
 * Static game helpers: drawing digits from a strip image and sub-images under a clip, random
 * integers, string splitting, a scorer-driven quicksort, reading big- or little-endian numbers and
 * length-prefixed strings from streams, and drawing small filled triangles used as scroll arrows.
 * The clipped drawing helpers restore a full-screen clip after drawing, and drawStepLine sets one
 * before it draws.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MathUtil {

	private static Random random=new Random();

	public static int numberWidth=8;

	public static int numberHeight=7;

	/**
	 * The sign is dropped, a spacing of 8 is narrowed to 5, and the returned width is digits times
	 * spacing. For -42 with space 8: space becomes 5, digits 4 and 2 are drawn at x and x+5, and
	 * 10 is returned.
	 */
	public static int drawNumber(Graphics g, Image image, int number, int x,	int y, int space, boolean addZero) {
		int count=0;
		String str=String.valueOf(number);

		StringBuffer buffer=new StringBuffer(str);
		if(buffer.charAt(0)=='-') {
			buffer.deleteCharAt(0);
		}
		char[] chars=buffer.toString().toCharArray();												// 将缓冲区域的内容转为字符数组
		count=chars.length;
		if(space==8) {
			space=5;
		}
		int stringWidth=count * space;
		for (int i=0; i < count; i++) {
			drawDigit(g, image, Integer.parseInt(chars[i] + ""), x +
			i * space, y, space);
		}

		return stringWidth;
	}

	/**
	 * The image is a horizontal strip of equal-width digit frames; shifting it left by num*w puts
	 * frame num under the w-wide clip. For digit 3 with w 5 the image is drawn at x-15.
	 */
	private static void drawDigit(Graphics g, Image img, int num, int x,	int y, int w) {
		g.setClip(x, y, w, img.getHeight());										// 裁切数字范围的矩形
		g.drawImage(img, x - num * w, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * The clip window at (x,y) shows the part of img starting at (clipx, clipy).
	 */
	public static void drawImageClipped(Graphics g, Image img, int x,int y,	int clipx, int clipy, int clipWidth, int clipHeight) {
		g.setClip(x, y, clipWidth, clipHeight);
		g.drawImage(img, x - clipx, y - clipy, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private MathUtil() {
	}

	public static int randomBelow(int max) {
		// Clearing the sign bit keeps the remainder non-negative, giving 0..max-1; max of 0 throws
		// ArithmeticException.
		return(random.nextInt() & 0x7FFFFFFF) % max;
	}

	public static int randomRange(int min, int max) {
		// Both ends inclusive: min 3, max 5 gives randomBelow(3)+3, so 3..5.
		return randomBelow(max - min + 1) + min;
	}

	/**
	 * Also inclusive of r1 and r2, using abs instead of masking the sign bit.
	 */
	public static int randomRangeAbs(int r1, int r2) {
		return Math.abs(random.nextInt()) % (r2 + 1 - r1) + r1;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Runs of separators yield no empty tokens, and null input or input with no tokens returns
	 * null. For "a,,b," with ',' the result is ["a","b"]; text after the last separator is added
	 * when the final character is reached.
	 */
	public static String[] split(String originStr, char separator) {
		String[] splitStrings;
		int position=0;

		if(originStr == null) {
			return null;
		}
		Vector stringVector=new Vector();

		int length=originStr.length();
		for(int i=0; i < length; i++) {
			if(originStr.charAt(i) == separator) {
				if(i - position >= 1) {
					stringVector.addElement(originStr.substring(position, i));
				}
				position=i + 1;
			}
			else if(i == length - 1) {
				stringVector.addElement(originStr.substring(position, length));
			}
		}

		int vectorSize=stringVector.size();
		if(vectorSize==0){
			return null;
		}

		splitStrings=new String[vectorSize];
		for(int i=0; i < vectorSize; i++) {
			splitStrings[i]=(String)stringVector.elementAt(i);
		}

		return splitStrings;
	}

	/**
	 * Returns 0 for an empty array.
	 */
	public static int maxLength(String[] string) {
		int max=0;

		for(int i=0; i < string.length; i++) {
			if(string[i].length() > max) {
				max=string[i].length();
			}
		}

		return max;
	}

	/**
	 * In-place quicksort of the inclusive range i..j, ordered by scorer with the middle element as
	 * pivot. The x<j and y>i bounds keep the scans inside the range.
	 */
	public static void sort(Object[] list, int i, int j, boolean isNotify, int type, Scorer scorer) {
		int x=i;
		int y=j;
		Object tmp;

		if(j > i) {
			Object pivot=list[(i + j) / 2];
			while(x <= y) {
				while(x < j && scorer.score(list[x], pivot, type, isNotify) < 0)
					x++;
				while(y > i && scorer.score(list[y], pivot, type, isNotify) > 0)
					y--;
				if(x <= y) {
					if(scorer.score(list[x], list[y], type, isNotify) != 0){
						tmp=list[x];
						list[x]=list[y];
						list[y]=tmp;
					}
					else if(list[x] instanceof Hero && list[y] instanceof Tank) {
						tmp=list[x];
						list[x]=list[y];
						list[y]=tmp;
					}
					x++;
					y--;
				}
			}
			if(i < y) {
				sort(list, i, y, isNotify, type, scorer);
			}
			if(x < j) {
				sort(list, x, j, isNotify, type, scorer);
			}
		}
	}

	/**
	 * InputStream.read returns -1 at end of stream, which becomes EOFException.
	 */
	public static int readUnsignedByte(InputStream inputStream) throws IOException {
		int byteNum = inputStream.read();
		if (byteNum < 0) {
			throw new EOFException();
		}
		return byteNum;
	}

	public static int readInt(InputStream inputStream, int order) throws IOException {
		int byte1;
		int byte2;
		int byte3;
		int byte4;

		byte1 = inputStream.read();
		byte2 = inputStream.read();
		byte3 = inputStream.read();
		byte4 = inputStream.read();

		// All four bytes are read before the check, so they are consumed even when the read fails.
		if( byte1 < 0  |  byte2 < 0 | byte3 < 0 | byte4 < 0 ) {
			throw new EOFException();
		}

		if( order == 0 ) {											// 大端
		return (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + (byte4 << 0);
		}

		// Any order other than 0 is little-endian: bytes 01 02 03 04 give 0x04030201, and order 0
		// gives 0x01020304.
		return  (byte1 << 0) + (byte2 << 8) + (byte3 << 16) + (byte4 << 24);
	}

	public static int readShort(InputStream inputStream, int order) throws IOException {
		int byte1;
		int byte2;

		byte1 = inputStream.read();
		byte2 = inputStream.read();

		if( byte1 < 0  |  byte2 < 0 ) {
			throw new EOFException();
		}

		if( order == 0 ) {											// 大端
			return (byte1 << 8) + (byte2 << 0);
		}

		// Result is unsigned, 0..65535.
		return (byte1 << 0) + (byte2 << 8);
	}
	/**
	 * Format 0 is a one-byte length followed by that many little-endian 16-bit chars; setLength
	 * sizes the buffer so setCharAt stays in range. Other formats and I/O errors return null.
	 */
	public static String readString(InputStream stream, int format) {
		StringBuffer strBuffer;

		try
		{
			int length;
			switch( format )
			{
			case 0:

				 strBuffer=  new StringBuffer();

				length=MathUtil.readUnsignedByte( stream );
				strBuffer.setLength( length );

				 for( int i=0; i<length; i++ ) {
					 strBuffer.setCharAt( i, (char)MathUtil.readShort( stream , 1) );
				 }
				 return strBuffer.toString();

			default:
				Debug.log("不支持的格式:"+format);
				break;
			}
		} catch ( IOException e )
		{
			e.printStackTrace();
			Debug.log("字符串格式错误:"+format);
		}
		return null;
	}

	/**
	 * Fills a triangle with horizontal lines, but only when one side is horizontal with three
	 * distinct x values, or when two points share an x; any other triangle draws nothing.
	 */
	public static void drawStepLine(Graphics g,int x1 , int y1, int x2 , int y2 ,int x3 , int y3)
	{
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if(x1!=x2 && x1!=x3 && x2!=x3)						// 3个横坐标均不同
		{
			if(y1==y2 || y1==y3 || y2==y3)					// 有一条水平边，从水平边开始逐行缩短填充
			{
				short loop=0;
				short startX=0,startY=0;
				int direction=0;							// 0 - 向下，1 - 向上
				if(y1==y2)
				{
					loop=(short)Math.abs(x2-x1);
					short height=(short)Math.abs(y3-y1);
					if(y1<y3)
					{
						direction=0;
					}else if(y1>y3)
					{
						direction=1;
					}
					if(x1<x2){
						startX=(short)x1;
						startY=(short)y1;
					}else if(x1>x2){
						startX=(short)x2;
						startY=(short)y2;
					}

				}else if(y1==y3){
					loop=(short)Math.abs(x3-x1);
					short height=(short)Math.abs(y2-y1);
					if(y1<y2)
					{
						direction=0;
					}else if(y1>y2)
					{
						direction=1;
					}
					if(x1<x3){
						startX=(short)x1;
						startY=(short)y1;
					}else if(x1>x3){
						startX=(short)x3;
						startY=(short)y3;
					}

				}else if(y2==y3){
					loop=(short)Math.abs(x3-x2);
					short height=(short)Math.abs(y2-y1);
					if(y2<y1)
					{
						direction=0;
					}else if(y2>y1)
					{
						direction=1;
					}
					if(x2<x3){
						startX=(short)x2;
						startY=(short)y2;
					}else if(x2>x3){
						startX=(short)x3;
						startY=(short)y3;
					}

				}

				// Each row is 2 shorter and starts 1 further right. For (10,10),(16,10),(13,14):
				// start (10,10), moving down, rows of length 6,4,2,0 at y 10..13 starting at x
				// 10..13.
				for( int i=loop;i>=0;i-=2)
				{
					g.drawLine(startX, startY, startX+i , startY);
					switch (direction) {
					case 0:				// 向右、向下
						startX++;
						startY++;
						break;
					case 1:				// 向右、向上
						startX++;
						startY--;
						break;
					default:
						break;
					}
				}
			}
		}
		else									// 有2点横坐标相同，即有一条竖直边
		{
			short loop=0;
			short startX=0,startY=0;
			// Rows start at the top end of the vertical side.
			int direction=0;									// 0 - 向左展开，1 - 向右展开
			if(x1==x2)
			{
				short height=(short)Math.abs(y2-y1);
				loop=(short)Math.abs(x3-x1);
				if(x1<x3)
				{
					direction=1;
				}else
				{
					direction=0;
				}
				if(y1<y2){
					startX=(short)x1;
					startY=(short)y1;
				}else if(y1>y2){
					startX=(short)x2;
					startY=(short)y2;
				}

			}else if(x1==x3){
				short height=(short)Math.abs(y3-y1);
				loop=(short)Math.abs(x2-x1);
				if(x1<x2)
				{
					direction=1;
				}else
				{
					direction=0;
				}
				if(y1<y3){
					startX=(short)x1;
					startY=(short)y1;
				}else if(y1>y3){
					startX=(short)x3;
					startY=(short)y3;
				}

			}else if(x2==x3){
				short height=(short)Math.abs(y3-y2);
				loop=(short)Math.abs(x2-x1);
				if(x2<x1)
				{
					direction=1;
				}else
				{
					direction=0;
				}
				if(y2<y3){
					startX=(short)x2;
					startY=(short)y2;
				}else if(y2>y3){
					startX=(short)x3;
					startY=(short)y3;
				}

			}

			short step;
			// For (10,0),(10,8),(14,4): third point to the right, so startX stays 10. Rows at y
			// 0..3 have lengths 0..3, then the second loop draws y 4..8 with lengths 4..0.
			for( step=0; step<loop; step++)						// 前半段逐行变长
			{
				g.drawLine(startX, startY, startX+step , startY);
				switch (direction) {
				case 0:
					startX--;
					startY++;
					break;
				case 1:
					startY++;
					break;
				default:
					break;
				}
			}
			for( ; step>=0; step--)								// 后半段逐行变短
			{
				g.drawLine(startX, startY, startX+step , startY);
				switch (direction) {
				case 0:
					startX++;
					startY++;
					break;
				case 1:
					startY++;
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Up arrow near the top when page > 0, down arrow near the bottom while page+itemsListed <
	 * show. When show0 or show1 is a multiple of 10, its arrow sits 2 pixels lower: up apex at y 8
	 * instead of 10, down apex at height-4 instead of height-6.
	 */
	public static void drawScaleMarks(Graphics g,short page ,short itemsListed, short show ,short show0,short show1)
	{

		// 上下箭头的位置根据 show0 / show1 交替变化，产生跳动效果
		if(page > 0)
		{							// 不是第1页，就需要刻画 up 的符号
			if( show0  % 10 != 0)
			{
				drawStepLine(g,  GameCanvas.screenWidth/2, 10, GameCanvas.screenWidth/2-3, 10+4, GameCanvas.screenWidth/2+3, 10+4);
			}else
			{
				drawStepLine(g,  GameCanvas.screenWidth/2, 8, GameCanvas.screenWidth/2-3, 8+4, GameCanvas.screenWidth/2+3, 8+4);
			}
		}
		if(page+itemsListed < show)
		{							// 后面还有内容，就需要刻画 down 的符号
			if( show1 % 10 != 0)
			{
				drawStepLine(g,  GameCanvas.screenWidth/2, GameCanvas.screenHeight-10+4, GameCanvas.screenWidth/2-3,  GameCanvas.screenHeight-10, GameCanvas.screenWidth/2+3, GameCanvas.screenHeight-10);
			}else
			{
				drawStepLine(g,  GameCanvas.screenWidth/2, GameCanvas.screenHeight-8+4, GameCanvas.screenWidth/2-3,  GameCanvas.screenHeight-8, GameCanvas.screenWidth/2+3, GameCanvas.screenHeight-8);
			}
		}
	}


}
