package cz.zalvinex.goalielab.widgets;

public final class R {
  private R() {}
  
  public static final class drawable {
    private drawable() {}
    
    public static int gl_badge_combined = 2131165347;
    
    public static int gl_badge_dry = 2131165348;
    
    public static int gl_badge_ice = 2131165349;
    
    public static int gl_brand_mark = 2131165350;
    
    public static int gl_empty_icon_background = 2131165351;
    
    public static int gl_icon_calendar = 2131165352;
    
    public static int gl_icon_chevron = 2131165353;
    
    public static int gl_icon_combined = 2131165354;
    
    public static int gl_icon_dry = 2131165355;
    
    public static int gl_icon_ice = 2131165356;
    
    public static int gl_icon_pin = 2131165357;
    
    public static int gl_icon_refresh = 2131165358;
    
    public static int gl_rail_combined = 2131165359;
    
    public static int gl_rail_dry = 2131165360;
    
    public static int gl_rail_ice = 2131165361;
    
    public static int gl_rail_wait = 2131165362;
    
    public static int gl_refresh_background = 2131165363;
    
    public static int gl_widget_background = 2131165364;
  }
  
  public static final class id {
    private id() {}
    
    public static int gl_brand = 2131230964;
    
    public static int gl_count1 = 2131230965;
    
    public static int gl_count2 = 2131230966;
    
    public static int gl_count3 = 2131230967;
    
    public static int gl_count_label1 = 2131230968;
    
    public static int gl_count_label2 = 2131230969;
    
    public static int gl_count_label3 = 2131230970;
    
    public static int gl_count_rail1 = 2131230971;
    
    public static int gl_count_rail2 = 2131230972;
    
    public static int gl_count_rail3 = 2131230973;
    
    public static int gl_count_tile1 = 2131230974;
    
    public static int gl_count_tile2 = 2131230975;
    
    public static int gl_count_tile3 = 2131230976;
    
    public static int gl_counts = 2131230977;
    
    public static int gl_empty = 2131230978;
    
    public static int gl_empty_next = 2131230979;
    
    public static int gl_empty_subtitle = 2131230980;
    
    public static int gl_empty_title = 2131230981;
    
    public static int gl_event1 = 2131230982;
    
    public static int gl_event2 = 2131230983;
    
    public static int gl_event3 = 2131230984;
    
    public static int gl_event_end1 = 2131230985;
    
    public static int gl_event_end2 = 2131230986;
    
    public static int gl_event_end3 = 2131230987;
    
    public static int gl_event_goalie1 = 2131230988;
    
    public static int gl_event_goalie2 = 2131230989;
    
    public static int gl_event_goalie3 = 2131230990;
    
    public static int gl_event_kind1 = 2131230991;
    
    public static int gl_event_kind2 = 2131230992;
    
    public static int gl_event_kind3 = 2131230993;
    
    public static int gl_event_location1 = 2131230994;
    
    public static int gl_event_location2 = 2131230995;
    
    public static int gl_event_location3 = 2131230996;
    
    public static int gl_event_partner1 = 2131230997;
    
    public static int gl_event_partner2 = 2131230998;
    
    public static int gl_event_partner3 = 2131230999;
    
    public static int gl_event_rail1 = 2131231000;
    
    public static int gl_event_rail2 = 2131231001;
    
    public static int gl_event_rail3 = 2131231002;
    
    public static int gl_event_time1 = 2131231003;
    
    public static int gl_event_time2 = 2131231004;
    
    public static int gl_event_time3 = 2131231005;
    
    public static int gl_more = 2131231006;
    
    public static int gl_next_date = 2131231007;
    
    public static int gl_next_goalies = 2131231008;
    
    public static int gl_next_kind = 2131231009;
    
    public static int gl_next_location = 2131231010;
    
    public static int gl_next_time = 2131231011;
    
    public static int gl_next_title = 2131231012;
    
    public static int gl_refresh = 2131231013;
    
    public static int gl_root = 2131231014;
    
    public static int gl_schedule = 2131231015;
    
    public static int gl_summary_heading = 2131231016;
    
    public static int gl_summary_message = 2131231017;
    
    public static int gl_today_count = 2131231018;
    
    public static int gl_today_date = 2131231019;
    
    public static int gl_today_heading = 2131231020;
    
    public static int gl_updated = 2131231021;
    
    public static int gl_week_complete = 2131231022;
    
    public static int gl_week_empty = 2131231023;
    
    public static int gl_week_hint = 2131231024;
    
    public static int gl_week_list = 2131231025;
    
    public static int gl_week_rail = 2131231026;
    
    public static int gl_week_row = 2131231027;
    
    public static int gl_week_state = 2131231028;
    
    public static int gl_week_when = 2131231029;
    
    public static int gl_week_who = 2131231030;
  }
  
  public static final class layout {
    private layout() {}
    
    public static int gl_coach_widget_next = 2131427378;
    
    public static int gl_coach_widget_next_compact = 2131427379;
    
    public static int gl_coach_widget_summary = 2131427380;
    
    public static int gl_coach_widget_summary_compact = 2131427381;
    
    public static int gl_coach_widget_today = 2131427382;
    
    public static int gl_coach_widget_week = 2131427383;
    
    public static int gl_coach_widget_week_row = 2131427384;
    
    public static int gl_widget_preview_next = 2131427385;
    
    public static int gl_widget_preview_summary = 2131427386;
    
    public static int gl_widget_preview_today = 2131427387;
  }
  
  public static final class xml {
    private xml() {}
    
    public static int gl_widget_next = 2132017154;
    
    public static int gl_widget_summary = 2132017155;
    
    public static int gl_widget_today = 2132017156;
    
    public static int gl_widget_week = 2132017157;
  }
}
