package app.resources;

/**
 * The fields are public static and non-final, so they are not compile-time constants. Callers read
 * the current value at run time, the fields cannot serve as switch case labels, and any code may
 * reassign one for every reader.
 */
public abstract class ViewIds {

	/**
	 * Declaration order groups names by letter, but the values rise by suffix: viewA to viewZ come
	 * first, then viewUpperA to viewUpperZ, then viewA0 to viewZ0, and so on through suffix 6. For
	 * example, viewA is 2131296323 and viewB is 2131296324, while viewA0 is 2131296456.
	 */
	public static int viewA = 2131296323;
	/**
	 * viewA0 at 2131296456 comes directly after viewUpperZ at 2131296455, so each suffix series
	 * continues from the previous uppercase series.
	 */
	public static int viewA0 = 2131296456;
	public static int viewA1 = 2131296554;
	public static int viewA2 = 2131296607;
	public static int viewA3 = 2131296668;
	public static int viewA4 = 2131296764;
	public static int viewA5 = 2131297043;
	public static int viewA6 = 2131297095;
	public static int viewB = 2131296324;
	public static int viewB0 = 2131296457;
	public static int viewB1 = 2131296555;
	public static int viewB2 = 2131296608;
	public static int viewB3 = 2131296669;
	public static int viewB4 = 2131296765;
	public static int viewB5 = 2131297044;
	public static int viewB6 = 2131297096;
	/**
	 * Adjacent names need not hold adjacent values: viewB is 2131296324 but viewC is 2131296327.
	 */
	public static int viewC = 2131296327;
	public static int viewC0 = 2131296458;
	public static int viewC1 = 2131296556;
	public static int viewC2 = 2131296609;
	public static int viewC3 = 2131296670;
	public static int viewC4 = 2131296766;
	public static int viewC5 = 2131297045;
	public static int viewC6 = 2131297097;
	public static int viewD = 2131296328;
	public static int viewD0 = 2131296459;
	public static int viewD1 = 2131296557;
	public static int viewD2 = 2131296610;
	/**
	 * The suffix-3 series is not contiguous either: viewC3 is 2131296670 but viewD3 is 2131296715.
	 */
	public static int viewD3 = 2131296715;
	public static int viewD4 = 2131296767;
	public static int viewD5 = 2131297046;
	public static int viewD6 = 2131297098;
	public static int viewE = 2131296329;
	public static int viewE0 = 2131296460;
	/**
	 * viewE1 is 2131296559 while viewD1 is 2131296557, so even inside one series a value can be
	 * skipped.
	 */
	public static int viewE1 = 2131296559;
	public static int viewE2 = 2131296620;
	public static int viewE3 = 2131296716;
	public static int viewE4 = 2131296768;
	public static int viewE5 = 2131297047;
	public static int viewE6 = 2131297099;
	public static int viewF = 2131296330;
	public static int viewF0 = 2131296461;
	public static int viewF1 = 2131296560;
	public static int viewF2 = 2131296621;
	public static int viewF3 = 2131296717;
	public static int viewF4 = 2131296769;
	public static int viewF5 = 2131297048;
	public static int viewF6 = 2131297100;
	public static int viewG = 2131296331;
	public static int viewG0 = 2131296462;
	public static int viewG1 = 2131296561;
	public static int viewG2 = 2131296622;
	public static int viewG3 = 2131296718;
	public static int viewG4 = 2131296770;
	public static int viewG5 = 2131297049;
	public static int viewG6 = 2131297101;
	public static int viewH = 2131296332;
	public static int viewH0 = 2131296463;
	public static int viewH1 = 2131296562;
	public static int viewH2 = 2131296623;
	public static int viewH3 = 2131296719;
	public static int viewH4 = 2131296771;
	public static int viewH5 = 2131297050;
	public static int viewH6 = 2131297102;
	public static int viewI = 2131296333;
	public static int viewI0 = 2131296464;
	public static int viewI1 = 2131296563;
	public static int viewI2 = 2131296624;
	public static int viewI3 = 2131296720;
	public static int viewI4 = 2131296772;
	public static int viewI5 = 2131297051;
	public static int viewI6 = 2131297103;
	public static int viewJ = 2131296334;
	public static int viewJ0 = 2131296465;
	public static int viewJ1 = 2131296564;
	public static int viewJ2 = 2131296625;
	public static int viewJ3 = 2131296721;
	public static int viewJ4 = 2131296773;
	public static int viewJ5 = 2131297052;
	public static int viewJ6 = 2131297104;
	public static int viewK = 2131296335;
	public static int viewK0 = 2131296466;
	public static int viewK1 = 2131296565;
	public static int viewK2 = 2131296626;
	public static int viewK3 = 2131296722;
	public static int viewK4 = 2131296774;
	public static int viewK5 = 2131297053;
	public static int viewK6 = 2131297105;
	public static int viewL = 2131296336;
	public static int viewL0 = 2131296467;
	public static int viewL1 = 2131296566;
	public static int viewL2 = 2131296627;
	public static int viewL3 = 2131296723;
	public static int viewL4 = 2131296775;
	public static int viewL5 = 2131297054;
	public static int viewL6 = 2131297106;
	/**
	 * viewM is 2131296338 while viewL is 2131296336, a gap of two.
	 */
	public static int viewM = 2131296338;
	public static int viewM0 = 2131296468;
	public static int viewM1 = 2131296567;
	public static int viewM2 = 2131296628;
	public static int viewM3 = 2131296724;
	public static int viewM4 = 2131296776;
	public static int viewM5 = 2131297055;
	public static int viewM6 = 2131297107;
	public static int viewN = 2131296339;
	public static int viewN0 = 2131296469;
	public static int viewN1 = 2131296568;
	public static int viewN2 = 2131296629;
	public static int viewN3 = 2131296725;
	public static int viewN4 = 2131296777;
	public static int viewN5 = 2131297056;
	public static int viewN6 = 2131297108;
	public static int viewO = 2131296340;
	public static int viewO0 = 2131296470;
	public static int viewO1 = 2131296569;
	public static int viewO2 = 2131296630;
	public static int viewO3 = 2131296726;
	public static int viewO4 = 2131296778;
	public static int viewO5 = 2131297057;
	public static int viewO6 = 2131297109;
	public static int viewP = 2131296341;
	public static int viewP0 = 2131296471;
	public static int viewP1 = 2131296570;
	public static int viewP2 = 2131296631;
	public static int viewP3 = 2131296727;
	public static int viewP4 = 2131296779;
	public static int viewP5 = 2131297058;
	public static int viewP6 = 2131297110;
	public static int viewQ = 2131296342;
	/**
	 * From viewQ0 on, the suffix-0 series widens its gaps: viewQ0 is 2131296473, viewR0 is
	 * 2131296475, viewS0 is 2131296489 and viewT0 is 2131296521.
	 */
	public static int viewQ0 = 2131296473;
	public static int viewQ1 = 2131296571;
	public static int viewQ2 = 2131296632;
	public static int viewQ3 = 2131296728;
	public static int viewQ4 = 2131296780;
	public static int viewQ5 = 2131297059;
	public static int viewQ6 = 2131297111;
	public static int viewR = 2131296343;
	public static int viewR0 = 2131296475;
	public static int viewR1 = 2131296572;
	public static int viewR2 = 2131296633;
	public static int viewR3 = 2131296729;
	public static int viewR4 = 2131296781;
	public static int viewR5 = 2131297060;
	public static int viewR6 = 2131297112;
	public static int viewS = 2131296344;
	public static int viewS0 = 2131296489;
	public static int viewS1 = 2131296573;
	public static int viewS2 = 2131296634;
	public static int viewS3 = 2131296730;
	public static int viewS4 = 2131296782;
	public static int viewS5 = 2131297061;
	public static int viewS6 = 2131297113;
	public static int viewT = 2131296345;
	public static int viewT0 = 2131296521;
	public static int viewT1 = 2131296574;
	public static int viewT2 = 2131296635;
	public static int viewT3 = 2131296731;
	public static int viewT4 = 2131296783;
	public static int viewT5 = 2131297062;
	public static int viewT6 = 2131297114;
	public static int viewU = 2131296346;
	public static int viewU0 = 2131296522;
	public static int viewU1 = 2131296575;
	public static int viewU2 = 2131296636;
	public static int viewU3 = 2131296732;
	public static int viewU4 = 2131296784;
	public static int viewU5 = 2131297063;
	public static int viewU6 = 2131297115;
	public static int viewV = 2131296347;
	public static int viewV0 = 2131296523;
	public static int viewV1 = 2131296576;
	public static int viewV2 = 2131296637;
	public static int viewV3 = 2131296733;
	public static int viewV4 = 2131296785;
	public static int viewV5 = 2131297064;
	public static int viewV6 = 2131297116;
	public static int viewW = 2131296348;
	public static int viewW0 = 2131296524;
	public static int viewW1 = 2131296577;
	public static int viewW2 = 2131296638;
	public static int viewW3 = 2131296734;
	public static int viewW4 = 2131296786;
	public static int viewW5 = 2131297065;
	public static int viewW6 = 2131297117;
	public static int viewX = 2131296349;
	public static int viewX0 = 2131296525;
	public static int viewX1 = 2131296578;
	public static int viewX2 = 2131296639;
	public static int viewX3 = 2131296735;
	public static int viewX4 = 2131296787;
	public static int viewX5 = 2131297066;
	/**
	 * viewX6 is 2131297125, eight above viewW6 at 2131297117.
	 */
	public static int viewX6 = 2131297125;
	public static int viewY = 2131296350;
	public static int viewY0 = 2131296526;
	public static int viewY1 = 2131296579;
	public static int viewY2 = 2131296640;
	public static int viewY3 = 2131296736;
	public static int viewY4 = 2131296788;
	public static int viewY5 = 2131297067;
	public static int viewY6 = 2131297126;
	public static int viewZ = 2131296351;
	public static int viewZ0 = 2131296527;
	public static int viewZ1 = 2131296580;
	public static int viewZ2 = 2131296641;
	public static int viewZ3 = 2131296737;
	public static int viewZ4 = 2131296789;
	public static int viewZ5 = 2131297068;
	public static int viewZ6 = 2131297127;
	/**
	 * viewUpperA to viewUpperE run from 2131296352 to 2131296356, straight after viewZ at
	 * 2131296351.
	 */
	public static int viewUpperA = 2131296352;
	public static int viewUpperB = 2131296353;
	public static int viewUpperC = 2131296354;
	public static int viewUpperD = 2131296355;
	public static int viewUpperE = 2131296356;
	/**
	 * viewUpperF is 59 above viewUpperE, and viewUpperG is 20 above viewUpperF.
	 */
	public static int viewUpperF = 2131296415;
	public static int viewUpperG = 2131296435;
	public static int viewUpperH = 2131296436;
	public static int viewUpperI = 2131296437;
	/**
	 * viewUpperJ is 2131296439, two above viewUpperI at 2131296437.
	 */
	public static int viewUpperJ = 2131296439;
	public static int viewUpperK = 2131296440;
	public static int viewUpperL = 2131296441;
	public static int viewUpperM = 2131296442;
	public static int viewUpperN = 2131296443;
	public static int viewUpperO = 2131296444;
	public static int viewUpperP = 2131296445;
	public static int viewUpperQ = 2131296446;
	public static int viewUpperR = 2131296447;
	public static int viewUpperS = 2131296448;
	public static int viewUpperT = 2131296449;
	public static int viewUpperU = 2131296450;
	public static int viewUpperV = 2131296451;
	public static int viewUpperW = 2131296452;
	public static int viewUpperX = 2131296453;
	public static int viewUpperY = 2131296454;
	public static int viewUpperZ = 2131296455;
	/**
	 * Each suffixed uppercase series starts one above the last value of the matching lowercase
	 * series. viewUpperA0 is 2131296528 after viewZ0 at 2131296527, and the same holds for
	 * suffixes 1 to 6, e.g. viewUpperA6 at 2131297128 after viewZ6 at 2131297127.
	 */
	public static int viewUpperA0 = 2131296528;
	public static int viewUpperB0 = 2131296529;
	public static int viewUpperC0 = 2131296530;
	public static int viewUpperD0 = 2131296531;
	public static int viewUpperE0 = 2131296532;
	public static int viewUpperF0 = 2131296533;
	public static int viewUpperG0 = 2131296534;
	public static int viewUpperH0 = 2131296535;
	public static int viewUpperI0 = 2131296536;
	public static int viewUpperJ0 = 2131296537;
	public static int viewUpperK0 = 2131296538;
	public static int viewUpperL0 = 2131296539;
	public static int viewUpperM0 = 2131296540;
	public static int viewUpperN0 = 2131296541;
	public static int viewUpperO0 = 2131296542;
	public static int viewUpperP0 = 2131296543;
	public static int viewUpperQ0 = 2131296544;
	public static int viewUpperR0 = 2131296545;
	public static int viewUpperS0 = 2131296546;
	public static int viewUpperT0 = 2131296547;
	public static int viewUpperU0 = 2131296548;
	public static int viewUpperV0 = 2131296549;
	public static int viewUpperW0 = 2131296550;
	public static int viewUpperX0 = 2131296551;
	public static int viewUpperY0 = 2131296552;
	public static int viewUpperZ0 = 2131296553;
	public static int viewUpperA1 = 2131296581;
	public static int viewUpperB1 = 2131296582;
	public static int viewUpperC1 = 2131296583;
	public static int viewUpperD1 = 2131296584;
	public static int viewUpperE1 = 2131296585;
	public static int viewUpperF1 = 2131296586;
	public static int viewUpperG1 = 2131296587;
	public static int viewUpperH1 = 2131296588;
	public static int viewUpperI1 = 2131296589;
	public static int viewUpperJ1 = 2131296590;
	public static int viewUpperK1 = 2131296591;
	public static int viewUpperL1 = 2131296592;
	public static int viewUpperM1 = 2131296593;
	public static int viewUpperN1 = 2131296594;
	public static int viewUpperO1 = 2131296595;
	public static int viewUpperP1 = 2131296596;
	public static int viewUpperQ1 = 2131296597;
	public static int viewUpperR1 = 2131296598;
	public static int viewUpperS1 = 2131296599;
	public static int viewUpperT1 = 2131296600;
	public static int viewUpperU1 = 2131296601;
	public static int viewUpperV1 = 2131296602;
	public static int viewUpperW1 = 2131296603;
	public static int viewUpperX1 = 2131296604;
	public static int viewUpperY1 = 2131296605;
	public static int viewUpperZ1 = 2131296606;
	public static int viewUpperA2 = 2131296642;
	public static int viewUpperB2 = 2131296643;
	public static int viewUpperC2 = 2131296644;
	public static int viewUpperD2 = 2131296645;
	public static int viewUpperE2 = 2131296646;
	public static int viewUpperF2 = 2131296647;
	public static int viewUpperG2 = 2131296648;
	public static int viewUpperH2 = 2131296649;
	public static int viewUpperI2 = 2131296650;
	public static int viewUpperJ2 = 2131296651;
	public static int viewUpperK2 = 2131296652;
	public static int viewUpperL2 = 2131296653;
	public static int viewUpperM2 = 2131296654;
	public static int viewUpperN2 = 2131296655;
	public static int viewUpperO2 = 2131296656;
	public static int viewUpperP2 = 2131296657;
	public static int viewUpperQ2 = 2131296658;
	public static int viewUpperR2 = 2131296659;
	public static int viewUpperS2 = 2131296660;
	public static int viewUpperT2 = 2131296661;
	public static int viewUpperU2 = 2131296662;
	public static int viewUpperV2 = 2131296663;
	public static int viewUpperW2 = 2131296664;
	public static int viewUpperX2 = 2131296665;
	public static int viewUpperY2 = 2131296666;
	public static int viewUpperZ2 = 2131296667;
	public static int viewUpperA3 = 2131296738;
	public static int viewUpperB3 = 2131296739;
	public static int viewUpperC3 = 2131296740;
	public static int viewUpperD3 = 2131296741;
	public static int viewUpperE3 = 2131296742;
	public static int viewUpperF3 = 2131296743;
	public static int viewUpperG3 = 2131296744;
	public static int viewUpperH3 = 2131296745;
	public static int viewUpperI3 = 2131296746;
	public static int viewUpperJ3 = 2131296747;
	public static int viewUpperK3 = 2131296748;
	public static int viewUpperL3 = 2131296749;
	public static int viewUpperM3 = 2131296750;
	public static int viewUpperN3 = 2131296751;
	public static int viewUpperO3 = 2131296752;
	public static int viewUpperP3 = 2131296753;
	public static int viewUpperQ3 = 2131296754;
	public static int viewUpperR3 = 2131296755;
	public static int viewUpperS3 = 2131296756;
	public static int viewUpperT3 = 2131296757;
	public static int viewUpperU3 = 2131296758;
	public static int viewUpperV3 = 2131296759;
	public static int viewUpperW3 = 2131296760;
	public static int viewUpperX3 = 2131296761;
	public static int viewUpperY3 = 2131296762;
	public static int viewUpperZ3 = 2131296763;
	public static int viewUpperA4 = 2131296790;
	public static int viewUpperB4 = 2131296791;
	public static int viewUpperC4 = 2131296792;
	public static int viewUpperD4 = 2131296793;
	public static int viewUpperE4 = 2131296794;
	public static int viewUpperF4 = 2131296795;
	public static int viewUpperG4 = 2131296796;
	public static int viewUpperH4 = 2131296797;
	public static int viewUpperI4 = 2131296798;
	public static int viewUpperJ4 = 2131296799;
	public static int viewUpperK4 = 2131296800;
	public static int viewUpperL4 = 2131296801;
	public static int viewUpperM4 = 2131296802;
	/**
	 * viewUpperN4 jumps to 2131296829 from viewUpperM4 at 2131296802. viewUpperW4 is 2131296872
	 * and viewUpperX4 is 2131297023, so this series has the widest gaps.
	 */
	public static int viewUpperN4 = 2131296829;
	public static int viewUpperO4 = 2131296830;
	public static int viewUpperP4 = 2131296831;
	public static int viewUpperQ4 = 2131296832;
	public static int viewUpperR4 = 2131296833;
	public static int viewUpperS4 = 2131296834;
	public static int viewUpperT4 = 2131296835;
	public static int viewUpperU4 = 2131296836;
	public static int viewUpperV4 = 2131296837;
	public static int viewUpperW4 = 2131296872;
	public static int viewUpperX4 = 2131297023;
	/**
	 * viewUpperY4 and viewUpperZ4, at 2131297041 and 2131297042, sit just below viewA5 at
	 * 2131297043.
	 */
	public static int viewUpperY4 = 2131297041;
	public static int viewUpperZ4 = 2131297042;
	public static int viewUpperA5 = 2131297069;
	public static int viewUpperB5 = 2131297070;
	public static int viewUpperC5 = 2131297071;
	public static int viewUpperD5 = 2131297072;
	public static int viewUpperE5 = 2131297073;
	public static int viewUpperF5 = 2131297074;
	public static int viewUpperG5 = 2131297075;
	public static int viewUpperH5 = 2131297076;
	public static int viewUpperI5 = 2131297077;
	public static int viewUpperJ5 = 2131297078;
	public static int viewUpperK5 = 2131297079;
	public static int viewUpperL5 = 2131297080;
	public static int viewUpperM5 = 2131297081;
	public static int viewUpperN5 = 2131297082;
	public static int viewUpperO5 = 2131297083;
	public static int viewUpperP5 = 2131297084;
	public static int viewUpperQ5 = 2131297085;
	public static int viewUpperR5 = 2131297086;
	public static int viewUpperS5 = 2131297087;
	public static int viewUpperT5 = 2131297088;
	public static int viewUpperU5 = 2131297089;
	public static int viewUpperV5 = 2131297090;
	public static int viewUpperW5 = 2131297091;
	public static int viewUpperX5 = 2131297092;
	public static int viewUpperY5 = 2131297093;
	public static int viewUpperZ5 = 2131297094;
	public static int viewUpperA6 = 2131297128;
	/**
	 * viewUpperB6 is 2131297130, two above viewUpperA6 at 2131297128.
	 */
	public static int viewUpperB6 = 2131297130;
	public static int viewUpperC6 = 2131297131;
	public static int viewUpperD6 = 2131297132;
	public static int viewUpperE6 = 2131297133;
	public static int viewUpperF6 = 2131297134;
	public static int viewUpperG6 = 2131297135;
	public static int viewUpperH6 = 2131297136;
	public static int viewUpperI6 = 2131297137;
	public static int viewUpperJ6 = 2131297138;
	public static int viewUpperK6 = 2131297139;
	public static int viewUpperL6 = 2131297140;
	public static int viewUpperM6 = 2131297141;
	public static int viewUpperN6 = 2131297142;
	public static int viewUpperO6 = 2131297143;
	public static int viewUpperP6 = 2131297144;
	public static int viewUpperQ6 = 2131297145;
	/**
	 * viewUpperR6 is 2131297152, seven above viewUpperQ6 at 2131297145.
	 */
	public static int viewUpperR6 = 2131297152;
	public static int viewUpperS6 = 2131297153;
	public static int viewUpperT6 = 2131297154;
	public static int viewUpperU6 = 2131297155;
	public static int viewUpperV6 = 2131297156;
	public static int viewUpperW6 = 2131297157;
	public static int viewUpperX6 = 2131297158;
	public static int viewUpperY6 = 2131297159;
}
