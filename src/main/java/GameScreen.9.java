/*
 * Turns raw key events into per-frame key states, stores integers as strings in a record store,
 * and loads numbered PNG images into slots of the images array. keyPressed and keyReleased only
 * add to keyCounts and keyHeld. updateKeys, once per frame, turns those counts into bits of
 * flags[1] and keeps the previous frame in flags[0]. startGame and showNotify restart the loop,
 * while hideNotify and stopGame release the players.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
//一些可能用得上的游戏变量：
	public Image[] images;
	public short[] levelData;

	public Graphics g;
	/** 给后台buffer用的graphics */
	public Graphics graphics = backBuffer.getGraphics();

	public int dialogStep=0;
	public int totalChoiced = -1;
	public int cursorY3;
	public int flashColorIndex;
	public int cursorRow;
	public int lastDay;

	private int[] screenSize;

	public byte[] keyCounts = new byte[64];
	public long[] flags = new long[2];
	public long keyHeld = 0L;
	public int[] keyTimers = new int[64];

	/** 更新游戏按键状态 */
	private void updateKeys()
	{
		// The previous frame's bits are kept in flags[0], so a key that just went down reads as 0
		// there and 1 in flags[1].
		flags[0] = flags[1];
		for (int i = 0; i < 64; i++)
		{
			keyTimers[i]++;
			if (keyCounts[i] <= 0)
				continue;
			// Each pending count toggles the bit once per frame. A press and a release that come
			// in the same frame therefore show as down for one frame, then up on the next.
			flags[1] ^= 1L << i;
			keyTimers[i] = 0;
			keyCounts[i]--;
		}

	}

	/** 清空按键 */
	private void resetKeys()
	{
		flags[0] = flags[1] = 0L;
		keyHeld = 0L;

		for(int i=0;i<64;i++)
		{
			keyCounts[i]=0;
			keyTimers[i]=0;
		}
	}

	/** 有键按下 */
	public final void keyPressed(int i)
	{
		if ((i = mapKey(i)) == -22)
		{
			// Adding 2 for these actions gives a down-then-up pulse over two frames. The later
			// range check returns before keyHeld is touched.
			keyCounts[60] += 2;
			if (keyCounts[60] > 4)
				keyCounts[60] -= 2;
		}
		if (-21 == i)
		{
			keyCounts[61] += 2;
			if (keyCounts[61] > 4)
				keyCounts[61] -= 2;
		}
		if (i < 0 || 64 <= i)
			return;
		long l = 1L << i;
		if ((l & keyHeld) != 0L)
			return;
		keyHeld |= l;
		// Counts above 4 drop by 2, which caps the queue and keeps it even or odd, so the toggles
		// still end in the right state.
		if (++keyCounts[i] > 4)
			keyCounts[i] -= 2;
	}

	/** 某键放开 */
	public final void keyReleased(int i)
	{
		if ((i = mapKey(i)) < 0 || 64 <= i)
			return;
		long l = 1L << i;
		if ((l & keyHeld) == 0L)
			return;
		keyHeld &= (l ^ 0xffffffffffffffffL);// ~l
		if (++keyCounts[i] > 4)
			keyCounts[i] -= 2;
	}

	/** 获取更准确的键位 */
	private int mapKey(int i)
	{
		try
		{
			int j = 0, keyCode = i;
			// Digit keys, '#', '*' and code 0 keep their raw codes. Other keys become their game
			// action when it is one of the listed values.
			if (!(i >= 48 && 57 >= i || i == 35 || i == 42 || i == 0))
			{
				if ((j = getGameAction(i)) == 8)
					keyCode = 8;
				else if (j == 1)
					keyCode = 1;
				else if (j == 6)
					keyCode = 6;
				else if (j == 2)
					keyCode = 2;
				else if (j == 5)
					keyCode = 5;
				else if (j == -22)
					keyCode = -22;
				else if (j == -21)
					keyCode = -21;
			}
			return keyCode;
		}
		catch (Throwable _ex)
		{
			return i;
		}
	}

//存储读取时候用
	private final void saveInt(int key, int value)
	{
		saveRecord(key, Integer.toString(value));
	}

	private final int loadInt(int key)
	{
		return Integer.parseInt(loadRecord(key));
	}

	private static void saveRecord(int key, String value)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(String.valueOf(5), true);
			// Record IDs start at 1, so empty records are added until one with ID key exists. Any
			// failure is ignored.
			while(key>rs.getNumRecords())
			{
				rs.addRecord(null,0,0);
			}
			rs.setRecord(key,value.getBytes(),0,value.getBytes().length);
		}
		catch (Throwable _ex)
		{}
		try
		{
			rs.closeRecordStore();
		}
		catch (Throwable _ex)
		{}
	}

	private static String loadRecord(int key)
	{
		String value = "-1";
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(String.valueOf(5), true);

			// A key past the last record, or any other failure, returns "-1", which loadInt parses
			// as -1.
			if (key >=rs.getNumRecords()+1)
				throw new Exception("read err");
			value = new String(rs.getRecord(key));
		}
		catch (Throwable _ex)
		{}
		try
		{
			rs.closeRecordStore();
		}
		catch (Throwable _ex)
		{}
		return value;
	}

	private final void loadImage(int subscript, int imageNum)
	{
		images[subscript] = null;
		// The old image is dropped and memory collected before loading. On failure the slot stays
		// null; for example, 12 loads "/12.png".
		System.gc();
		try
		{
			images[subscript] = Image.createImage("/".concat(imageNum + ".png"));
		}
		catch (IllegalArgumentException _ex)
		{
			return;
		}
		catch (Throwable _ex)
		{
			return;
		}
	}

	private final void startGame()
	{
		// Runs only while startState is 0, so repeated calls do nothing.
		if (WizFan_7610.startState == 0)
		{
			WizFan_7610.startState = 1;
			checkLoop();
			resetKeys();
			screenSize[9] = 1;
		}
	}

	public final void stopGame()
	{
		releaseAllPlayers();
	}

	/** 当前屏幕激活时候调用 */
	public final void showNotify()
	{
		screenSize[9] = 1;
		checkLoop();
	}

	/** 当前屏幕失活/锁屏时候调用 */
	public final void hideNotify()
	{
		releaseAllPlayers();
	}
}
