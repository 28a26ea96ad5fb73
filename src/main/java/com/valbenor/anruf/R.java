package com.valbenor.anruf;

public final class R {
    private R() {}

    public static final class layout {
        public static int ohm_anruf_klingeln = 2131427368;
        private layout() {}
    }

    public static final class id {
        public static int ohm_anruf_ablehnen = 2131230845;
        public static int ohm_anruf_annehmen = 2131230846;
        public static int ohm_anruf_bild = 2131230847;
        public static int ohm_anruf_firma = 2131230848;
        public static int ohm_anruf_initial = 2131230849;
        public static int ohm_anruf_name = 2131230850;
        public static int ohm_anruf_ohne = 2131230851;
        public static int ohm_anruf_vorgabe = 2131230852;
        private id() {}
    }

    public static final class string {
        public static int ohm_anfrage_gesperrt = 2131623998;
        public static int ohm_anfragen_kanal = 2131623999;
        public static int ohm_anfragen_kanal_text = 2131624000;
        public static int ohm_anruf_ablehnen = 2131624001;
        public static int ohm_anruf_annehmen = 2131624002;
        public static int ohm_anruf_kanal = 2131624003;
        public static int ohm_anruf_kanal_text = 2131624004;
        public static int ohm_anruf_mit_video = 2131624005;
        public static int ohm_anruf_mit_video_kurz = 2131624006;
        public static int ohm_anruf_ohne_mitschrift = 2131624007;
        public static int ohm_anruf_ohne_mitschrift_kurz = 2131624008;
        public static int ohm_anruf_ruft_an = 2131624009;
        public static int ohm_anruf_ruft_an_video = 2131624010;
        public static int ohm_anruf_vorgabe_ja = 2131624011;
        public static int ohm_anruf_vorgabe_nein = 2131624012;
        public static int ohm_anruf_vorgabe_offen = 2131624013;
        public static int ohm_anruf_will_audio = 2131624014;
        public static int ohm_anruf_will_video = 2131624015;

        private string() {}
    }

    public static final class color {
        public static int ohm_anruf_grau = 2131034194;
        public static int ohm_anruf_gruen = 2131034195;
        public static int ohm_anruf_grund = 2131034196;
        public static int ohm_anruf_lila = 2131034197;
        public static int ohm_anruf_rot = 2131034198;

        private color() {}
    }

    public static final class drawable {
        public static int ohm_anruf_kreis = 2131165317;
        private drawable() {}
    }

    public static final class style {
        public static int OhmAnruf_Vollbild = 2131689643;
        private style() {}
    }
}
