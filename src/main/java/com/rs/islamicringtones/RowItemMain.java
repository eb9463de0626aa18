/*
 * Holds one tune's name, id and stream URL as parsed from the server response, plus two UI flags,
 * isPlaying and isPause. AdapterMain flips these flags on clicks and reads them when binding a
 * row. compareTo orders tunes by name using String.compareTo, which is case-sensitive.
 */
package com.rs.islamicringtones;

public class RowItemMain {

	private String tune_name;
	private String id;
	private String url;
	/**
	 * Public as well as behind getters; getView in AdapterMain reads isPlaying directly.
	 */
	public boolean isPlaying =false;
	public boolean isPause=false;

	public RowItemMain() {
	}

	public RowItemMain(String tune_name, String id, String url) {
		this.tune_name = tune_name;
		this.id = id;
		this.url = url;
	}

	public String getTuneName() {
		return tune_name;
	}

	public void setTuneName(String tune_name) {
		this.tune_name = tune_name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public boolean getIsPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	public boolean getIsPause() {
		return isPause;
	}

	public void setIsPause(boolean isPause) {
		this.isPause = isPause;
	}

	
	public int compareTo(RowItemMain another) {
		return getTuneName().compareTo(another.getTuneName());
	}
}
