/*
 * Groups integer identifiers into nested holder classes, one per kind (style, string, color and
 * id), so other code can refer to a value by field name rather than by number, e.g.
 * R_2.string.close_sheet. Nothing here computes or checks anything; each field is a static int
 * that is read directly. Because the fields are not final, a read yields the field's current value
 * rather than a constant fixed into the reading code at compile time.
 */
package com.google.accompanist.drawablepainter;

/**
 * No constructor is declared here or in the nested classes, so Java supplies public no-argument
 * ones.
 */
public final class R_2 {

  public static final class style {
    public static int DialogWindowTheme = 2131951789;
  }

  public static final class string {
    /**
     * Fields are listed alphabetically, and their values rise in the same order but not always by
     * one: close_sheet is one above close_drawer, while default_error_message is 29 above
     * close_sheet.
     */
    public static int close_drawer = 2131886192;
    public static int close_sheet = 2131886193;
    public static int default_error_message = 2131886222;
    public static int default_popup_window_title = 2131886223;
    public static int dropdown_menu = 2131886231;
    public static int in_progress = 2131886330;
    public static int indeterminate = 2131886331;
    public static int navigation_menu = 2131886434;
    public static int not_selected = 2131886439;
    public static int off = 2131886444;
    public static int on = 2131886454;
    public static int range_end = 2131886459;
    public static int range_start = 2131886460;
    public static int selected = 2131886473;
    public static int tab = 2131886477;
    public static int template_percent = 2131886480;
  }

  public static final class color {
    public static int vector_tint_color = 2131099923;
    public static int vector_tint_theme_color = 2131099924;
  }

  public static final class id {
    /**
     * Names sort as text, so the numbered actions run 0, 1, 10 through 19, 2, 20 and so on, and
     * the values follow that text order: accessibility_custom_action_10 is 2131361807, one above
     * _1, and _2 comes right after _19.
     */
    public static int accessibility_custom_action_0 = 2131361805;
    public static int accessibility_custom_action_1 = 2131361806;
    public static int accessibility_custom_action_10 = 2131361807;
    public static int accessibility_custom_action_11 = 2131361808;
    public static int accessibility_custom_action_12 = 2131361809;
    public static int accessibility_custom_action_13 = 2131361810;
    public static int accessibility_custom_action_14 = 2131361811;
    public static int accessibility_custom_action_15 = 2131361812;
    public static int accessibility_custom_action_16 = 2131361813;
    public static int accessibility_custom_action_17 = 2131361814;
    public static int accessibility_custom_action_18 = 2131361815;
    public static int accessibility_custom_action_19 = 2131361816;
    public static int accessibility_custom_action_2 = 2131361817;
    public static int accessibility_custom_action_20 = 2131361818;
    public static int accessibility_custom_action_21 = 2131361819;
    public static int accessibility_custom_action_22 = 2131361820;
    public static int accessibility_custom_action_23 = 2131361821;
    public static int accessibility_custom_action_24 = 2131361822;
    public static int accessibility_custom_action_25 = 2131361823;
    public static int accessibility_custom_action_26 = 2131361824;
    public static int accessibility_custom_action_27 = 2131361825;
    public static int accessibility_custom_action_28 = 2131361826;
    public static int accessibility_custom_action_29 = 2131361827;
    public static int accessibility_custom_action_3 = 2131361828;
    public static int accessibility_custom_action_30 = 2131361829;
    public static int accessibility_custom_action_31 = 2131361830;
    public static int accessibility_custom_action_4 = 2131361831;
    public static int accessibility_custom_action_5 = 2131361832;
    public static int accessibility_custom_action_6 = 2131361833;
    public static int accessibility_custom_action_7 = 2131361834;
    public static int accessibility_custom_action_8 = 2131361835;
    public static int accessibility_custom_action_9 = 2131361836;
    /**
     * The remaining ids leave the run above; this one is 54 higher than
     * accessibility_custom_action_9.
     */
    public static int androidx_compose_ui_view_composition_context = 2131361890;
    public static int compose_view_saveable_id_tag = 2131362032;
    public static int consume_window_insets_tag = 2131362035;
    public static int hide_in_inspector_tag = 2131362202;
    public static int inspection_slot_table_set = 2131362254;
    public static int wrapped_composition_tag = 2131362931;
  }
}
