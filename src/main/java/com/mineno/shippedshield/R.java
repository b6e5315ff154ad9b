package com.mineno.shippedshield;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int shipped_button_solid = 2131231239;

    public static final int shipped_ic_logo = 2131231240;

    public static final int shipped_ic_logo_small = 2131231241;

    private drawable() {}
  }

  public static final class id {
    public static final int fee = 2131296757;

    public static final int learn_more = 2131296895;

    public static final int scroll_view = 2131297397;

    public static final int shield_switch = 2131297440;

    public static final int shipped_action_next = 2131297441;

    public static final int shipped_fee_info_one = 2131297442;

    public static final int shipped_fee_info_three = 2131297443;

    public static final int shipped_fee_info_two = 2131297444;

    public static final int shipped_fee_message = 2131297445;

    public static final int shipped_fee_sub_title = 2131297446;

    public static final int shipped_fee_title = 2131297447;

    public static final int shipped_header = 2131297448;

    public static final int shipped_logo_layout = 2131297449;

    public static final int shipped_shield = 2131297450;

    public static final int shipped_shield_info = 2131297451;

    public static final int switch_layout = 2131297524;

    private id() {}
  }

  public static final class layout {
    public static final int dialog_learn_more = 2131493017;

    public static final int view_shield_widget = 2131493250;

    private layout() {}
  }

  public static final class string {
    public static final int shield_fee_default = 2131886676;

    public static final int shield_fee_info_one = 2131886677;

    public static final int shield_fee_info_three = 2131886678;

    public static final int shield_fee_info_two = 2131886679;

    public static final int shield_fee_message = 2131886680;

    public static final int shield_fee_sub_title = 2131886681;

    public static final int shield_fee_title = 2131886682;

    public static final int shield_got_it = 2131886683;

    public static final int shield_learn_more = 2131886684;

    public static final int shield_shield_info = 2131886685;

    public static final int shipped_shield = 2131886686;

    private string() {}
  }
}
