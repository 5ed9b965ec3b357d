import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[]			charWidths;

	private static int				frameTick;

	private static int				bufferLength;

	private static byte[]			PLTE_TAG						= "PLTE".getBytes();
	private static byte[]			tRNSChunkId					= "tRNS".getBytes();
	private static byte[]			pngEndChunk					= "IEND".getBytes();
	private static byte[]			pngDataChunk					= "IDAT".getBytes();

	private static short[][]		glyphTable;

	private static byte[]			readBuffer					= new byte[4096];	// 1024 * 4

	private static byte[]			bufferA						= new byte[74223];	// 74223
	private static int				bitDepth;
	private static int				dataLength;
	private static byte[]			auxBlock						= new byte[74223];	// 74223

	private static Image[]			frameImages					= new Image[1256];

	private static int				scrollX						= 0;
	private static int				scrollY						= 0;
	private static byte[]			imageData;

	private static Player			musicPlayer;
	private static int				frameDelay					= 100;
	private static Object[]			pendingEvents;

	private static boolean			hasLoadedResources			= false;

	private static Font				largeFont					= Font.getFont(Font.FACE_PROPORTIONAL,
																			Font.STYLE_BOLD,
																			Font.SIZE_SMALL);
	private static Font				defaultFont					= Font.getFont(Font.FACE_PROPORTIONAL,
																			Font.STYLE_BOLD,
																			Font.SIZE_MEDIUM);
	private static Font				largeFont2					= Font.getFont(Font.FACE_PROPORTIONAL,
																			Font.STYLE_BOLD,
																			Font.SIZE_LARGE);
	private static Font				smallFont					= Font.getFont(Font.FACE_SYSTEM,
																			Font.STYLE_PLAIN,
																			Font.SIZE_SMALL);
	private static int				lastFontId					= -1;

	private static int				currentScreen2				= -1;
	private static Graphics			lastGraphics				= null;

	private static int				clipX;
	private static int				clipY;
	private static int				clipWidth;
	private static int				clipHeight;
	private static int				cursorRow2;
	private static int				elapsedTime;
	private static int				accumulatedTime;
	private static int				timeStep;
	private static boolean			backspaceFlag;
	private static int				blinkTime;
	private static final int		TIMER_UNKNOWN_NUM			= 4;
	private static final int		TIMER_CACHE_SIZE			= 3;
	private static boolean			gameOver2;
	private static int				currentScreen3;
	private static int				cursorMax;
	private static int				sampleCount;
	private static int				averageDelta;
	private static int				panelHeight;
	private static int[]			lastSlots					= new int[TIMER_UNKNOWN_NUM];	// 4

	private static byte[]			saveData;

	private static byte[]			fontData;

	private static short[]			indexTable;

	private static int[]			intTable;

	private static boolean			initFailed;
	private static boolean			initDone;
	private static boolean			hasRandomSeed;
	private static final int		STRING_TABLE_SIZE			= 2595;
	private static DataInputStream	dataStream;
	private static String[]			stringTable					= new String[STRING_TABLE_SIZE];	// 2595
	private static final int		KEY_BUFFER_SIZE			= 20;
	private static int[]			inputCodes					= new int[KEY_BUFFER_SIZE];	// 20
	private static final int		KEY_CODE_COUNT				= 111;
	private static boolean[]		itemEnabled					= new boolean[KEY_CODE_COUNT];	// 111
	private static boolean[]		itemVisible					= new boolean[KEY_BUFFER_SIZE];	// 20
	private static int				keyCount					= 0;
	private static boolean			keyed;
	private static Graphics			graphics;
	private static boolean			inMenu;
	private static boolean			inGame;
	public static boolean			hidden;
	private static boolean			dirty;
	private static GameScreen		instance;
	private static int				lastKeyTime;
	private static Object			keyLock						= new Object();
	private static boolean			autoFire;
	private static boolean			compactLayout;

	private static int				lastRecordedTime;

	private static int				currentScreenId;

	private static void setVolume(int level)
	{

		if (!hasLoadedResources)
		{
			initSound();
		}

		level = (level * 100 >> 6) * 256 >> 8;
		if (level > 100)
		{
			level = 100;
		}
		else if (level < 0)
		{
			level = 0;
		}

		frameDelay = level;

		for (int i = 0; i < 17; i++)
		{
			if (pendingEvents[i] instanceof Player)
			{
				try
				{
					((VolumeControl) ((Player) pendingEvents[i]).getControl("VolumeControl"))
							.setLevel(frameDelay);
				}
				catch (Exception ex)
				{
				}
			}
		}

		if (musicPlayer instanceof Player)
		{
			try
			{
				((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(frameDelay);
			}
			catch (Exception ex1)
			{
			}
		}
	}

	private static void initSound()
	{
		imageData = new byte[1];
		pendingEvents = new Object[17];

		for (int i = 0; i < 1; i++)
		{
			imageData[0] = 0;
		}

		hasLoadedResources = true;
	}

	private static void playQueuedSounds()
	{
		int i;
		short ssid;
		short free;

		if (!hasLoadedResources)
		{
			initSound();
		}

		for (i = 0; i < 1; i++)
		{
			if (imageData[0] != 1)
			{
				continue;
			}

			ssid = indexTable[2670];
			free = indexTable[2669];

			openResource("s", intTable[ssid + 54]);
			System.gc();

			for (int j = ssid; j < free + ssid; j++)
			{
				tickAndRefresh(3, j);

				byte b = fontData[3875 + j];
				int size = intTable[j + 92];
				short soundId = indexTable[j + 2671];

				if (!(b == 1 || b == 4 || b == 3 || b == 9 || b == 16 || b == 15)
						|| pendingEvents[soundId] == null)
				{
					try
					{
						byte[] playerStreamBuffer = new byte[size];
						readResource(0, size, playerStreamBuffer);

						try
						{
							if (b == 0)
							{
								pendingEvents[soundId] = null;
							}
							else if (b == 3)
							{
								pendingEvents[soundId] = Manager.createPlayer(new ByteArrayInputStream(
										playerStreamBuffer), mimeType(b));
								((Player) pendingEvents[soundId]).prefetch();

								try
								{
									((VolumeControl) ((Player) pendingEvents[soundId])
											.getControl("VolumeControl")).setLevel(frameDelay);
								}
								catch (Exception ex2)
								{
								}
							}
							else
							{
								pendingEvents[soundId] = playerStreamBuffer;
							}
						}
						catch (Exception ex)
						{
						}
					}
					catch (Exception ex)
					{
						continue;
					}
				}
			}

			imageData[0] = 2;
		}
	}

	private static void playSoundSlot(int soundArrayId, int soundEventId, int soundLoop)
	{
		int soundArrayIndex = soundArrayId;
		byte b = fontData[soundArrayIndex + 3875];

		if (saveData[0] == 0 || b == 0)
		{
			return;
		}

		if (b != 3 && scrollY > 128 && elapsedTime < scrollX)
		{
			return;
		}

		if (b != 3)
		{
			scrollX = elapsedTime + intTable[soundArrayIndex + 73];
			scrollY = 128;
		}

		short ssid = indexTable[soundArrayIndex + 2671];

		if (!(b == 1 || b == 4 || b == 3 || b == 9 || b == 16 || b == 15))
		{
			return;
		}

		try
		{
			if (pendingEvents[ssid] instanceof Player)
			{
				((Player) pendingEvents[ssid]).setMediaTime(0L);
				((Player) pendingEvents[ssid]).start();
			}
			else
			{
				if (musicPlayer != null)
				{
					musicPlayer.close();
				}

				musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) pendingEvents[ssid]), mimeType(b));
				musicPlayer.realize();

				try
				{
					((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(frameDelay);
				}
				catch (Exception e)
				{
				}

				musicPlayer.prefetch();
				musicPlayer.setMediaTime(0L);
				musicPlayer.start();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static void stopSound(int soundArrayId)
	{
		int soundArrayIndex = soundArrayId;
		short ssid = indexTable[soundArrayIndex + 2671];
		byte b = fontData[soundArrayIndex + 3875];

		if (!hasLoadedResources)
		{
			return;
		}

		if (!(b == 1 || b == 4 || b == 3 || b == 9 || b == 16 || b == 15))
		{
			return;
		}

		if (b != 3)
		{
			scrollX = -2147483647;
		}

		try
		{
			if (pendingEvents[ssid] instanceof Player)
			{
				((Player) pendingEvents[ssid]).stop();
			}
			else if (musicPlayer != null)
			{
				musicPlayer.close();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static void stopAllSounds()
	{
		if (!hasLoadedResources)
		{
			return;
		}

		for (int i = 0; i < 1; i++)
		{
			if (imageData[0] != 2)
			{
				continue;
			}

			short ssid = indexTable[2670];
			short n2 = indexTable[2669];
			for (int j = ssid; j < n2 + ssid; j++)
			{
				stopSound(j);
			}
		}
	}

	private static int alignOffsetX(int flags, int w)
	{
		if ((1 & flags) != 0)
		{
			return w >> 1;
		}
		if ((8 & flags) != 0)
		{
			return w;
		}
		return 0;
	}

	private static int alignOffsetY(int flags, int h)
	{
		if ((2 & flags) != 0)
		{
			return h >> 1;
		}
		if ((0x20 & flags) != 0)
		{
			return h;
		}
		return 0;
	}

	private static void drawText(int id, String string, int x, int y, int flags)
	{
		if ((id & 0x2000) != 0)
		{
			string = string.toUpperCase();
		}

		if ((id & 0x4000) != 0)
		{
			string = string.toLowerCase();
		}

		if ((id & 0x7F) >= 3)
		{
			x -= alignOffsetX(flags, measureText(id, string));
			y -= alignOffsetY(flags, fontHeight(id));
		}

		int type = id & 0x7F;
		Graphics g = graphics;
		type &= 0x7f;

		if (lastGraphics != g || currentScreen2 != cursorRow2 || lastFontId != type)
		{
			lastGraphics = g;
			currentScreen2 = cursorRow2;
			lastFontId = type;

			g.setFont(fontForStyle(type));
		}

		if ((id & 0x7F) >= 3)
		{
			// bitmap font: each glyph is drawn as an image frame
			int nx = x;
			int ny = y;
			String string2 = string;
			id &= 0x7F;
			int imgIndex = 0;
			for (int ci = 0; ci < string2.length(); ci++)
			{
				int a1 = findCharIndex(id, string2.charAt(ci));
				if ((imgIndex = indexTable[2899 + (indexTable[2893 + (id - 3)] + a1)]) > 0)
				{
					drawFrame(imgIndex - 1,
							nx + fontData[1290 + (indexTable[34 + (id - 3)] + a1)], ny
									+ fontData[2580 + (indexTable[40 + (id - 3)] + a1)],
							20, 0);
				}
				nx += fontData[indexTable[28 + (id - 3)] + a1];
			}
		}
		else
		{
			graphics.drawString(string, x, y, flags);
		}
	}

	private static int measureText(int id, String string)
	{
		if ((id & 0x2000) != 0)
		{
			string = string.toUpperCase();
		}
		if ((id & 0x4000) != 0)
		{
			string = string.toLowerCase();
		}

		if ((id & 0x7F) >= 3)
		{
			String string2 = string;
			id &= 0x7F;
			int n = 0;
			for (int i = 0; i < string2.length(); i++)
			{
				int a1 = findCharIndex(id, string2.charAt(i));
				n += fontData[indexTable[28 + (id - 3)] + a1];
			}

			return n;
		}
		else
		{
			Font f = fontForStyle(id);
			return f.stringWidth(string);
		}
	}

	private static Font fontForStyle(int id)
	{
		switch (id & 0x7F)
		{
			case 0:
				return largeFont;
			case 1:
				return defaultFont;
			case 2:
				return largeFont2;
			case 16:
				return smallFont;
			default:
				return null;
		}
	}

	private static int fontHeight(int id)
	{
		id &= 0x7F;
		if (id >= 3)
		{
			return fontData[3870 + (id - 3)];
		}
		else
		{
			switch (id)
			{
				case 0:
					return largeFont.getHeight();
				case 1:
					return defaultFont.getHeight();
				case 2:
					return largeFont2.getHeight();
				case 16:
					return smallFont.getHeight();
			}
		}

		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetTimer()
	{
		cursorRow2 = 0;

		sampleCount = 0;

		timeStep = 0;
		accumulatedTime = 0;

		gameOver2 = false;
		elapsedTime = (int) System.currentTimeMillis() - panelHeight;

		for (int i = 0; i < TIMER_UNKNOWN_NUM; i++)
		// i<4
		{
			lastSlots[i] = 0;
		}

		backspaceFlag = true;
		blinkTime = 0;
	}

	private static void tickTimer()
	{
		cursorRow2++;
		cursorMax = elapsedTime;

		currentScreen3 = (int) System.currentTimeMillis() - panelHeight;
		int n = currentScreen3 - cursorMax;
		int timeElapsed = currentScreen3;

		for (int i = 0; i < TIMER_CACHE_SIZE; i++)
		// i<3
		{
			lastSlots[i] = lastSlots[i + 1];
		}

		lastSlots[3] = timeElapsed;
		if (sampleCount < TIMER_UNKNOWN_NUM)
		{
			sampleCount++;
		}

		if (sampleCount > 1)
		{
			averageDelta = (timeElapsed - lastSlots[4 - sampleCount]) / (sampleCount - 1);
		}
		else
		{
			averageDelta = 0;
		}

		timeStep = elapsedTime;

		// advance by the average frame time, then pull a quarter of the way toward the real clock
		elapsedTime += averageDelta;
		elapsedTime += (currentScreen3 - elapsedTime) >> 2;

		timeStep = elapsedTime - timeStep;
		if (n < -1000 || n > 1000)
		{
			timeStep = 10;
		}
		if (timeStep < 0)
		{
			timeStep = 0;
		}

		if (inGame)
		{
			accumulatedTime += timeStep;
		}

		if (elapsedTime - blinkTime > 300)
		{
			backspaceFlag = !backspaceFlag;
			blinkTime = elapsedTime;
		}
	}

	private static void restoreOptions()
	{
		writeRecord("ropt", saveData);
	}

	private static void tickAndRefresh(int ticks, int delay)
	{
		if (!initFailed)
		{
			return;
		}

		tickTimer();

		if (elapsedTime - lastRecordedTime > 200)
		{
			pauseAndWait();
			lastRecordedTime = elapsedTime;
		}
	}

	private static void requestRefresh()
	{
		hasRandomSeed = true;
		pauseAndWait();
	}

	public final void hideNotify()
	{
		if (autoFire && !compactLayout)
		{
			instance.keyPressed(indexTable[15] - 50);
		}

		stopAllSounds();

		if (inGame)
		{
			resetToMenu();
		}
		hidden = true;
	}

	public final void showNotify()
	{
		if (initDone)
		{
			if (!inMenu)
			{
				stopAllSounds();
				setScreen(4);
			}
			else
			{
				currentScreenId = -1;
			}
		}
		resetKeys();
		dirty = true;

		if (autoFire && !compactLayout)
		{
			instance.keyPressed(indexTable[15] - 50);
		}
		hidden = false;
	}

	private static byte[] readRecord(String record)
	{
		RecordStore recordStore = null;
		byte[] data = null;

		try
		{
			recordStore = RecordStore.openRecordStore(record, false);
			data = recordStore.getRecord(1);
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2)
		{
		}

		return data;
	}

	private static boolean writeRecord(String record, byte[] data)
	{
		RecordStore recordStore = null;
		boolean ok = true;

		try
		{
			recordStore = RecordStore.openRecordStore(record, true);
			ByteArrayOutputStream out;
			(out = new ByteArrayOutputStream()).write(data, 0, data.length);

			byte[] bytes = out.toByteArray();
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
		}
		catch (Exception ex)
		{
			ok = false;
		}

		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2)
		{
		}
		return ok;
	}

	private static void deleteRecord(String record)
	{
		try
		{
			RecordStore.deleteRecordStore(record);
		}
		catch (Exception ex)
		{
		}
	}

	private static void closeResource()
	{
		if (dataStream != null)
		{
			try
			{
				dataStream.close();
			}
			catch (Exception ex)
			{
			}
			dataStream = null;
		}
	}

	private static void openResource(String prefix, long id)
	{
		try
		{
			tickAndRefresh(4, (int) id);
			closeResource();
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(
					new StringBuffer("/").append(prefix).toString()));
			while (id > 0L)
			{
				id -= in.skip(id);
			}
			dataStream = in;
		}
		catch (Exception ex)
		{
		}
	}

	private static void readResource(int offset, int length, byte[] output)
	{
		try
		{
			while (length > 0)
			{
				int ln = dataStream.read(output, offset, length);
				offset += ln;
				length -= ln;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	private static byte[] readResourceBlock(int type, int delay, int length, byte[] output)
	{
		byte[] ret = new byte[length];

		try
		{
			// lets the catch below take the IOException that readResource passes on unchecked
			if (false)
			{
				throw (IOException) null;
			}
			openResource(new StringBuffer("b").append(0).toString(), delay);
			readResource(0, length, ret);
			closeResource();
		}
		catch (IOException ex)
		{
		}
		return ret;
	}

	private static void loadStringTable(int id)
	{
		if (stringTable[indexTable[id + 1342]] != null)
		{
			return;
		}

		try
		{
			openResource("l", intTable[0]);
			for (int i = 0; i < STRING_TABLE_SIZE; i++)
			// i<2595
			{
				stringTable[i] = dataStream.readUTF();
			}
			closeResource();
		}
		catch (Exception ex)
		{
		}
	}

	private static String replacePlaceholder(String template, String value, int index)
	{
		String tag = new StringBuffer("%").append(index).toString();
		int loc = template.indexOf(tag);
		if (loc == -1)
		{
			return template;
		}

		String result = new StringBuffer().append(template.substring(0, loc)).append(value).append(
				template.substring(loc + tag.length(), template.length())).toString();
		return result;
	}

	private static String replacePlaceholders(String template, String[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			template = replacePlaceholder(template, values[i], i + 1);
		}

		return template;
	}

	private static void resetKeys()
	{
		keyCount = 0;
		for (int i = 0; i < KEY_CODE_COUNT; i++)
		{
			itemEnabled[i] = false;
		}
	}

	public final void keyPressed(int keyCode)
	{
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (keyLock)
		{
			keyLock.notifyAll();
		}
		boolean n = false;
		if (50 + keyCode >= KEY_CODE_COUNT)
		{
			n = true;
		}

		boolean n2 = false;
		if (keyCode < -50)
		{
			n2 = true;
		}

		if ((n2 | n))
		{
			return;
		}

		keyed = true;
		if (keyCount >= KEY_BUFFER_SIZE - 1)
		{
			resetKeys();
		}
		keyCode += 50;
		inputCodes[keyCount] = keyCode;
		itemVisible[keyCount] = true;
		keyCount++;
	}

	public final void keyReleased(int keyCode)
	{
		boolean n = false;
		if (50 + keyCode >= KEY_CODE_COUNT)
		{
			n = true;
		}

		boolean n2 = false;
		if (keyCode < -50)
		{
			n2 = true;
		}

		if ((n2 | n))
		{
			return;
		}

		keyed = true;
		if (keyCount >= KEY_BUFFER_SIZE - 1)
		{
			resetKeys();
		}
		keyCode += 50;
		inputCodes[keyCount] = keyCode;
		itemVisible[keyCount] = false;
		keyCount++;
	}
}
