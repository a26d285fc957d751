/*
 * Plays one MIDI resource from /snd through a MIDP Player and restarts it at its end when looping
 * was requested. The static playing flag is shared by all instances, so play on any instance
 * returns early while another is marked playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

	public Player player;
	public InputStream stream;
	public boolean looping;

	// 是否有音乐正在播放
	public static boolean playing = false;

	// 载入音乐资源
	public MidiPlayer(String name) {
		// 读取名为「/snd/name.mid」的 MIDI 文件
		stream = getClass().getResourceAsStream("/snd/" + name + ".mid");

		// If the resource is missing or the player cannot be built, the exception is swallowed and
		// player stays null; every later method catches the resulting exception.
		try {
			player = Manager.createPlayer(stream, "audio/midi");
			player.addPlayerListener(this);
			player.getControl("VolumeControl");
		} catch (Exception e) {
		}
	}

	// 播放状态改变
	public final void playerUpdate(Player play, String event,
			Object eventData) {
		// 播放完毕，循环播放
		if (event == PlayerListener.END_OF_MEDIA) {
			// rewind clears playing, which lets the play call below pass its guard and start
			// again.
			rewind();

			if (looping) {
				play(looping);
			}
		}

		// 发生错误，回到开头
		if (event == PlayerListener.ERROR) {
			rewind();
		}
	}

	// 播放
	public final void play(boolean loop) {
		// 音乐正在播放，直接返回
		if (playing) {
			return;
		}

		playing = true;

		try {
			player.start();

			// looping only changes after start succeeds; on failure the flag is reset so a later
			// play can retry.
			looping = loop;
		} catch (Exception e) {
			playing = false;
		}
	}

	// 停止播放
	public final void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
		playing = false;
	}

	// 释放资源
	public final void close() {
		try {
			player.close();
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------------
	// private
	// ----------------------------------------------------

	private void rewind() {
		playing = false;

		try {
			player.setMediaTime(0);
		} catch (Exception e) {
		}
	}

}
