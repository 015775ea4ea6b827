// Stand-in for the emojicon library (github.ankushsachdeva.emojicon.emoji.Emojicon): one emoji, as the text it inserts.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public String getEmoji() {
		return emoji;
	}

	public String toString() {
		return emoji;
	}
}
