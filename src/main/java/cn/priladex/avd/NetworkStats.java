/*
 * Holds link-quality numbers: received and sent bit rates and a loss percentage in the base class,
 * extended by RoomStats with transport addresses and available bandwidth, and by MediaStats with
 * codec, audio levels or frame size and rate. Values are set only through the constructors and
 * read through getters or a readable toString, and each subclass's toString appends the base text
 * after its own fields.
 */
package cn.priladex.avd;

/**
 * 通话质量
 *
 */
public class NetworkStats {
	/** 接收速率 */
	protected int bps_received;
	/** 发送速率 */
	protected int bps_sent;
	/** 丢包率 */
	protected int lostpercent;
	
	/**
	 * Protected, so outside the package only the two nested subclasses can be constructed.
	 */
	protected NetworkStats(int bps_received, int bps_sent, int lostpercent) {
		this.bps_received = bps_received;
		this.bps_sent = bps_sent;
		this.lostpercent = lostpercent;
	}
	
	public int getBps_received() { 
		return bps_received;
	}

	public int getBps_sent() { 
		return bps_sent;
	}

	public int getLostpercent() {
		return lostpercent;
	}
	
	public String toString() {
		return " Net: bps_received="+bps_received+",bps_sent="+bps_sent+",lostpercent="+lostpercent;
	}
	
	/**
	 * 以Room构造的通道质量，不包含媒体信息 。
	 *
	 */
	public static class RoomStats extends NetworkStats{
		/** 本地地址 */
		protected String local_address;
		/** 远程地址 */
		protected String remote_address;
		/** 连接类型 */
		protected String transport_type;
		/** 可用接收带宽 */
		protected int available_receive_bandwidth;
		/** 可用发送带宽 */
		protected int available_send_bandwidth;
		
		public RoomStats(int bps_received, int bps_sent, int lostpercent,
				String local_address, String remote_address, String transport_type, 
				int available_receive_bandwidth, int available_send_bandwidth) {
			super(bps_received,bps_sent,lostpercent);
			// Null strings become empty, so the getters and toString never return or print null
			// for these fields.
			this.local_address = null==local_address ? "" : local_address;
			this.remote_address = null==remote_address ? "" : remote_address;;
			this.transport_type = null==transport_type ? "" : transport_type;
			this.available_receive_bandwidth = available_receive_bandwidth;
			this.available_send_bandwidth = available_send_bandwidth;
		}

		public String getLocal_address() {
			return local_address;
		}
		public String getremote_address() { 
			return remote_address;
		}
		public String getTransport_type() {
			return transport_type;
		}
		public int getAvailable_receive_bandwidth() {
			return available_receive_bandwidth;
		}
		public int getAvailable_send_bandwidth() {
			return available_send_bandwidth;
		}
		
		/**
		 * Prints the room fields first, then the base " Net:" part with rates and loss.
		 */
		public String toString() {
			return "RoomStats: address local="+local_address+",remote="+remote_address+",type="+transport_type
					+",available receive="+available_receive_bandwidth+",send="+available_send_bandwidth+
					super.toString();
		}
		
	}
	/**
	 * 媒体构造的通道质量。
	 *
	 */
	public static class MediaStats extends NetworkStats{
		/**媒体类型*/
		protected String media_type;
		/**编码类型*/
		protected String codec_name;
		//audio
		/**语音输入电平*/
		protected int audio_input_level;
		/**语音输出电平*/
		protected int audio_output_level;
		
		//video,screen
		/**图像宽度*/
		protected int frame_width;
		/**图像高度*/
		protected int frame_height;
		/**帧率*/
		protected int frame_rate;
		
		public MediaStats(int bps_received, int bps_sent, int lostpercent,
				String media_type, String codec_name,
				int audio_input_level, int audio_output_level,
				int frame_width, int frame_height,
				int frame_rate) {
			super(bps_received,bps_sent,lostpercent);
			// Replacing null with an empty string is what lets toString call media_type.equals
			// without a null check.
			this.media_type = null==media_type ? "" : media_type;
			this.codec_name = null==codec_name ? "" : codec_name;
			this.audio_input_level = audio_input_level;
			this.audio_output_level = audio_output_level;
			this.frame_width = frame_width;
			this.frame_height = frame_height;
			this.frame_rate = frame_rate;
		}

		public String getMedia_type() { 
			return media_type;
		}
		public String getCodec_name() { 
			return codec_name;
		}
		public int getFrame_width() {
			return frame_width;
		}
		public int getFrame_height() {
			return frame_height;
		}
		public int getFrame_rate() { 
			return frame_rate;
		}
		public int getAudio_input_level() {
			return audio_input_level;
		}
		public int getAudio_output_level() {
			return audio_output_level;
		}
		public String toString() {
			String mediaFields;
			// The match is exact and case-sensitive: only "audio" prints levels, and any other
			// type, including an empty one from a null argument, prints frame fields, e.g. 640,
			// 480 and 30 give ",frame width640,height480,rate30".
			if(media_type.equals("audio"))
				mediaFields=",input_level"+audio_input_level + ",output_level" + audio_output_level;
			else
				mediaFields=",frame width"+frame_width+",height"+frame_height+",rate"+frame_rate;
			return "MediaStats: media_type="+media_type+",codec_name="+codec_name+
					mediaFields+super.toString();
		}
		
	}
}
