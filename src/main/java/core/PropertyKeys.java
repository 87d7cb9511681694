package core;

/**
 * Dieses Interface enthaelt die Schluessel und Typ-Codes der Objekt-Attribute.
 *
 **/

public interface PropertyKeys {

/* Attribute ids */
public static final Integer attrId1 = new Integer(1), attrId2 = new Integer(2), attrId3 = new Integer(3),
		attrId4 = new Integer(4), attrId5 = new Integer(5), attrId6 = new Integer(6), attrId7 = new Integer(7),
		attrId8 = new Integer(8), attrId9 = new Integer(9), attrId10 = new Integer(10),
		attrId11 = new Integer(11), attrId12 = new Integer(12), attrId13 = new Integer(13),
		attrId14 = new Integer(14), attrId15 = new Integer(15), attrId16 = new Integer(16),
		attrId17 = new Integer(17), attrId18 = new Integer(18), attrId19 = new Integer(19),
		attrId20 = new Integer(20), attrId21 = new Integer(21), attrId22 = new Integer(22),
		attrId23 = new Integer(23), attrId24 = new Integer(24), attrId25 = new Integer(25),
		attrId26 = new Integer(26), attrId27 = new Integer(27), attrId28 = new Integer(28),
		attrId29 = new Integer(29), attrId30 = new Integer(30), attrId31 = new Integer(31),
		attrId32 = new Integer(32), attrId33 = new Integer(33), attrId34 = new Integer(34),
		attrId35 = new Integer(35), attrId36 = new Integer(36), attrId37 = new Integer(37),
		attrId38 = new Integer(38), attrId39 = new Integer(39), attrId40 = new Integer(40),
		attrId41 = new Integer(41), attrId42 = new Integer(42), attrId43 = new Integer(43),
		attrId44 = new Integer(44), attrId45 = new Integer(45), attrId46 = new Integer(46),
		attrId47 = new Integer(47), attrId48 = new Integer(48), attrId49 = new Integer(49),
		attrId50 = new Integer(50), attrId51 = new Integer(51), attrId52 = new Integer(52),
		attrId53 = new Integer(53), attrId54 = new Integer(54), attrId55 = new Integer(55),
		attrId56 = new Integer(56), attrId57 = new Integer(57), attrId58 = new Integer(58),
		attrId59 = new Integer(59), attrId60 = new Integer(60), attrId61 = new Integer(61),
		attrId62 = new Integer(62), attrId63 = new Integer(63), attrId64 = new Integer(64),
		attrId65 = new Integer(65), attrId66 = new Integer(66), attrId67 = new Integer(67),
		attrId68 = new Integer(68), attrId69 = new Integer(69), attrId70 = new Integer(70),
		attrId71 = new Integer(71), attrId72 = new Integer(72), attrId73 = new Integer(73),
		attrId74 = new Integer(74), attrId75 = new Integer(75), attrId76 = new Integer(76),
		attrId77 = new Integer(77), attrId78 = new Integer(78), attrId79 = new Integer(79),
		attrId80 = new Integer(80), attrId81 = new Integer(81), attrId82 = new Integer(82),
		attrId83 = new Integer(83), attrId84 = new Integer(84), attrId85 = new Integer(85),
		attrId86 = new Integer(86), attrId87 = new Integer(87), attrId88 = new Integer(88),
		attrId89 = new Integer(89), attrId90 = new Integer(90),
		attrId92 = new Integer(92), attrId93 = new Integer(93), attrId94 = new Integer(94),
		attrId95 = new Integer(95), attrId96 = new Integer(96), attrId97 = new Integer(97),
		attrId98 = new Integer(98), attrId99 = new Integer(99), attrId100 = new Integer(100),
		attrId101 = new Integer(101), attrId102 = new Integer(102), attrId103 = new Integer(103),
		attrId104 = new Integer(104), attrId105 = new Integer(105);

/* TypeCodes */
public static final Integer typeCode0 = new Integer(0), typeCode1 = new Integer(1), typeCode2 = new Integer(2),
		typeCode3 = new Integer(3), typeCode4 = new Integer(4), typeCode5 = new Integer(5),
		typeCode6 = new Integer(6), typeCode7 = new Integer(7), typeCode8 = new Integer(8),
		typeCode9 = new Integer(9), typeCode10 = new Integer(10), typeCode11 = new Integer(11),
		typeCode12 = new Integer(12), typeCode13 = new Integer(13), typeCode14 = new Integer(14),
		typeCode15 = new Integer(15), typeCode16 = new Integer(16), typeCode17 = new Integer(17),
		typeCode18 = new Integer(18), typeCode19 = new Integer(19);

/* Names under which the panels and the script player read these ids */
public static final Integer STYLE = attrId1, HEIGHT = attrId8,
		BACKGROUND_TYPE = attrId11, BACKGROUND_COLOR = attrId12, GRADIENT_START = attrId13,
		GRADIENT_END = attrId14, GRADIENT_ORIENTATION = attrId15, BACKGROUND_IMAGE = attrId16,
		BACKGROUND_IMAGE_MODE = attrId17, BORDER = attrId18, OPACITY = attrId19,
		TRANSPARENCY_MODE = attrId20, CONTENT_WIDTH = attrId24, CONTENT_HEIGHT = attrId25,
		SCROLL_X = attrId26, SCROLL_Y = attrId27, SIZE_MODE = attrId28, SCROLLBAR_THICKNESS = attrId29,
		FOREGROUND = attrId36, IMAGE_PATH = attrId57, REFRESH_INTERVAL = attrId58,
		CARET_COLOR = attrId69, SELECTION_BACKGROUND = attrId70, SELECTION_FOREGROUND = attrId71,
		MAX_LENGTH = attrId76, PASSWORD = attrId77, VISIBLE_ROWS = attrId78,
		TEXT = attrId85, IMAGE_URL = attrId103, ALT_TEXT = attrId104;

/* Type codes under which the script player tests an attribute's type */
public static final Integer TYPE_STATE = typeCode15, TYPE_COLOR = typeCode8;

}
