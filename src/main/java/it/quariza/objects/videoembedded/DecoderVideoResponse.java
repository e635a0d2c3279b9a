package it.quariza.objects.videoembedded;

/**
 * The reply of the video URL decoding service: {"data":"<playable url>"}.
 */
public class DecoderVideoResponse {

	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
