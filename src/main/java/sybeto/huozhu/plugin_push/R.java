package sybeto.huozhu.plugin_push;

public final class R {

	public static final class layout {
		public final static int activity_push_main = 2030108672;
	}

	public static final class styleable {
	}
}
