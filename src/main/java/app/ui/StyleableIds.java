/*
 * Holds two kinds of public static data: int positions in the index_ fields and int arrays of
 * attribute ids in the attrs_ fields. The class is abstract and has no instance members, so
 * everything is reached through the class name. An index value only has meaning when paired with
 * the array it was counted against, and nothing here links a given index field to a given array;
 * that pairing exists only where the fields are used. Values are assigned in declaration order
 * when the class is first initialized, and since no field is final, a later write replaces the
 * value for every reader in the process.
 */
package app.ui;

/**
 * Attribute indices and the attribute id sets they index into, used when reading styled view attributes.
 */
public abstract class StyleableIds {
    /**
     * Each index_ field holds the number written right after index_ in its name, and fields of
     * equal value differ only in the trailing _1, _2, _3. So index_12_1, index_12_2 and index_12_3
     * all hold 12 but are separate variables. Assigning 5 to index_12_2 leaves the other two at
     * 12, and code reading index_12_1 never sees that change.
     */
    public static int index_12_1 = 12;
    public static int index_33_1 = 33;
    public static int index_13_1 = 13;
    public static int index_8_1 = 8;
    public static int index_9_1 = 9;
    public static int index_6_1 = 6;
    public static int index_12_2 = 12;
    public static int index_47_1 = 47;
    public static int index_13_2 = 13;
    public static int index_34_1 = 34;
    public static int index_14_1 = 14;
    public static int index_9_2 = 9;
    public static int index_10_1 = 10;
    public static int index_7_1 = 7;
    public static int index_14_2 = 14;
    public static int index_48_1 = 48;
    public static int index_14_3 = 14;
    public static int index_35_1 = 35;
    public static int index_15_1 = 15;
    public static int index_10_2 = 10;
    public static int index_11_1 = 11;
    public static int index_8_2 = 8;
    public static int index_49_1 = 49;
    public static int index_15_2 = 15;
    public static int index_36_1 = 36;
    public static int index_16_1 = 16;
    public static int index_12_3 = 12;
    public static int index_9_3 = 9;
    /**
     * With no initializer, this field takes Java's default int value, 0, as does every index_0_
     * field. Position 0 is the first entry of any array that has at least one entry. The empty
     * arrays attrs_4 and attrs_14 have no position 0, so reading attrs_4[index_0_1] throws
     * ArrayIndexOutOfBoundsException instead of returning a value.
     */
    public static int index_0_1;
    public static int index_50_1 = 50;
    public static int index_16_2 = 16;
    public static int index_37_1 = 37;
    public static int index_0_2;
    public static int index_19_1 = 19;
    public static int index_13_3 = 13;
    public static int index_51_1 = 51;
    public static int index_17_1 = 17;
    public static int index_39_1 = 39;
    public static int index_1_1 = 1;
    public static int index_20_1 = 20;
    public static int index_14_4 = 14;
    public static int index_0_3;
    public static int index_52_1 = 52;
    public static int index_0_4;
    public static int index_18_1 = 18;
    public static int index_40_1 = 40;
    public static int index_2_1 = 2;
    public static int index_21_1 = 21;
    public static int index_0_5;
    public static int index_15_3 = 15;
    public static int index_1_2 = 1;
    public static int index_53_1 = 53;
    public static int index_1_3 = 1;
    public static int index_19_2 = 19;
    public static int index_41_1 = 41;
    public static int index_1_4 = 1;
    public static int index_2_2 = 2;
    public static int index_54_1 = 54;
    public static int index_2_3 = 2;
    public static int index_20_2 = 20;
    public static int index_0_6;
    public static int index_3_1 = 3;
    public static int index_55_1 = 55;
    public static int index_3_2 = 3;
    public static int index_21_2 = 21;
    public static int index_1_5 = 1;
    public static int index_0_7;
    public static int index_4_1 = 4;
    public static int index_56_1 = 56;
    public static int index_4_2 = 4;
    public static int index_23_1 = 23;
    public static int index_2_4 = 2;
    public static int index_1_6 = 1;
    public static int index_5_1 = 5;
    public static int index_57_1 = 57;
    public static int index_5_2 = 5;
    public static int index_0_8;
    public static int index_3_3 = 3;
    public static int index_6_2 = 6;
    public static int index_58_1 = 58;
    public static int index_6_3 = 6;
    public static int index_1_7 = 1;
    public static int index_7_2 = 7;
    public static int index_59_1 = 59;
    public static int index_7_3 = 7;
    public static int index_1_8 = 1;
    public static int index_0_9;
    public static int index_0_10;
    public static int index_8_3 = 8;
    public static int index_60_1 = 60;
    public static int index_8_4 = 8;
    public static int index_3_4 = 3;
    public static int index_0_11;
    public static int index_2_5 = 2;
    public static int index_1_9 = 1;
    public static int index_1_10 = 1;
    public static int index_9_4 = 9;
    public static int index_61_1 = 61;
    public static int index_9_5 = 9;
    public static int index_1_11 = 1;
    public static int index_3_5 = 3;
    public static int index_2_6 = 2;
    public static int index_0_12;
    public static int index_2_7 = 2;
    public static int index_10_3 = 10;
    /**
     * A position is valid only when it is below the length of the array it is used with, so 64
     * needs at least 65 entries. attrs_133 has 74 entries and contains position 64. attrs_1 has 29
     * entries and ends at position 28, so indexing it with 64 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int index_64_1 = 64;
    public static int index_10_4 = 10;
    public static int index_0_13;
    public static int index_2_8 = 2;
    public static int index_4_3 = 4;
    public static int index_3_6 = 3;
    public static int index_11_2 = 11;
    public static int index_65_1 = 65;
    public static int index_11_3 = 11;
    public static int index_5_3 = 5;
    public static int index_0_14;
    public static int index_4_4 = 4;
    public static int index_12_4 = 12;
    public static int index_66_1 = 66;
    public static int index_12_5 = 12;
    public static int index_7_4 = 7;
    public static int index_1_12 = 1;
    public static int index_5_4 = 5;
    public static int index_13_4 = 13;
    public static int index_67_1 = 67;
    public static int index_13_5 = 13;
    public static int index_0_15;
    public static int index_8_5 = 8;
    public static int index_2_9 = 2;
    public static int index_0_16;
    public static int index_6_4 = 6;
    public static int index_14_5 = 14;
    public static int index_68_1 = 68;
    public static int index_14_6 = 14;
    public static int index_1_13 = 1;
    public static int index_9_6 = 9;
    public static int index_7_5 = 7;
    public static int index_15_4 = 15;
    public static int index_69_1 = 69;
    public static int index_15_5 = 15;
    public static int index_2_10 = 2;
    public static int index_10_5 = 10;
    public static int index_8_6 = 8;
    public static int index_16_3 = 16;
    public static int index_70_1 = 70;
    public static int index_16_4 = 16;
    public static int index_3_7 = 3;
    public static int index_0_17;
    public static int index_0_18;
    public static int index_9_7 = 9;
    public static int index_17_2 = 17;
    public static int index_71_1 = 71;
    public static int index_17_3 = 17;
    public static int index_4_5 = 4;
    public static int index_0_19;
    public static int index_1_14 = 1;
    public static int index_10_6 = 10;
    public static int index_18_2 = 18;
    public static int index_72_1 = 72;
    public static int index_18_3 = 18;
    public static int index_5_5 = 5;
    public static int index_0_20;
    public static int index_1_15 = 1;
    public static int index_2_11 = 2;
    public static int index_11_4 = 11;
    public static int index_19_3 = 19;
    /**
     * 73 is the largest value held by any index_ field, so only arrays with 74 or more entries can
     * be read at it. attrs_133 has exactly 74 entries, which makes 73 its last position. Appending
     * an id to attrs_133 leaves position 73 on the same id, while removing any entry from it puts
     * 73 out of range.
     */
    public static int index_73_1 = 73;
    public static int index_19_4 = 19;
    public static int index_6_5 = 6;
    public static int index_1_16 = 1;
    public static int index_2_12 = 2;
    public static int index_3_8 = 3;
    public static int index_12_6 = 12;
    public static int index_20_3 = 20;
    public static int index_20_4 = 20;
    public static int index_7_6 = 7;
    public static int index_2_13 = 2;
    public static int index_3_9 = 3;
    public static int index_4_6 = 4;
    public static int index_0_21;
    public static int index_13_6 = 13;
    public static int index_21_3 = 21;
    public static int index_0_22;
    public static int index_21_4 = 21;
    public static int index_8_7 = 8;
    public static int index_3_10 = 3;
    public static int index_4_7 = 4;
    public static int index_1_17 = 1;
    public static int index_14_7 = 14;
    public static int index_22_1 = 22;
    public static int index_1_18 = 1;
    public static int index_22_2 = 22;
    public static int index_9_8 = 9;
    public static int index_4_8 = 4;
    public static int index_5_6 = 5;
    public static int index_2_14 = 2;
    public static int index_15_6 = 15;
    public static int index_23_2 = 23;
    public static int index_2_15 = 2;
    public static int index_23_3 = 23;
    public static int index_10_7 = 10;
    public static int index_6_6 = 6;
    public static int index_3_11 = 3;
    public static int index_16_5 = 16;
    public static int index_24_1 = 24;
    public static int index_24_2 = 24;
    public static int index_11_5 = 11;
    public static int index_7_7 = 7;
    public static int index_4_9 = 4;
    public static int index_17_4 = 17;
    public static int index_25_1 = 25;
    public static int index_25_2 = 25;
    public static int index_12_7 = 12;
    public static int index_0_23;
    public static int index_8_8 = 8;
    public static int index_5_7 = 5;
    public static int index_18_4 = 18;
    public static int index_26_1 = 26;
    public static int index_26_2 = 26;
    public static int index_13_7 = 13;
    public static int index_0_24;
    public static int index_1_19 = 1;
    public static int index_9_9 = 9;
    public static int index_6_7 = 6;
    public static int index_19_5 = 19;
    public static int index_27_1 = 27;
    public static int index_14_8 = 14;
    public static int index_1_20 = 1;
    public static int index_2_16 = 2;
    public static int index_7_8 = 7;
    public static int index_20_5 = 20;
    public static int index_28_1 = 28;
    public static int index_15_7 = 15;
    public static int index_3_12 = 3;
    public static int index_0_25;
    public static int index_8_9 = 8;
    public static int index_21_5 = 21;
    public static int index_29_1 = 29;
    public static int index_16_6 = 16;
    public static int index_0_26;
    public static int index_4_10 = 4;
    public static int index_1_21 = 1;
    public static int index_9_10 = 9;
    public static int index_22_3 = 22;
    public static int index_30_1 = 30;
    public static int index_0_27;
    public static int index_17_5 = 17;
    public static int index_1_22 = 1;
    public static int index_5_8 = 5;
    public static int index_2_17 = 2;
    public static int index_23_4 = 23;
    public static int index_31_1 = 31;
    public static int index_0_28;
    public static int index_1_23 = 1;
    public static int index_18_5 = 18;
    public static int index_2_18 = 2;
    public static int index_6_8 = 6;
    public static int index_3_13 = 3;
    public static int index_0_29;
    public static int index_24_3 = 24;
    public static int index_32_1 = 32;
    public static int index_1_24 = 1;
    public static int index_2_19 = 2;
    public static int index_19_6 = 19;
    public static int index_3_14 = 3;
    public static int index_4_11 = 4;
    public static int index_1_25 = 1;
    public static int index_2_20 = 2;
    public static int index_25_3 = 25;
    public static int index_33_2 = 33;
    public static int index_2_21 = 2;
    public static int index_20_6 = 20;
    public static int index_4_12 = 4;
    public static int index_0_30;
    public static int index_5_9 = 5;
    public static int index_2_22 = 2;
    public static int index_3_15 = 3;
    public static int index_26_3 = 26;
    public static int index_34_2 = 34;
    public static int index_3_16 = 3;
    public static int index_0_31;
    public static int index_21_6 = 21;
    public static int index_5_10 = 5;
    public static int index_1_26 = 1;
    public static int index_6_9 = 6;
    public static int index_3_17 = 3;
    public static int index_4_13 = 4;
    public static int index_35_2 = 35;
    public static int index_4_14 = 4;
    public static int index_1_27 = 1;
    public static int index_22_4 = 22;
    public static int index_6_10 = 6;
    public static int index_2_23 = 2;
    public static int index_7_9 = 7;
    public static int index_4_15 = 4;
    public static int index_5_11 = 5;
    public static int index_0_32;
    public static int index_36_2 = 36;
    public static int index_5_12 = 5;
    public static int index_2_24 = 2;
    public static int index_23_5 = 23;
    public static int index_7_10 = 7;
    public static int index_3_18 = 3;
    public static int index_11_6 = 11;
    public static int index_6_11 = 6;
    public static int index_1_28 = 1;
    public static int index_37_2 = 37;
    public static int index_6_12 = 6;
    public static int index_3_19 = 3;
    public static int index_24_4 = 24;
    public static int index_8_10 = 8;
    public static int index_4_16 = 4;
    public static int index_12_8 = 12;
    public static int index_0_33;
    public static int index_2_25 = 2;
    public static int index_38_1 = 38;
    public static int index_7_11 = 7;
    public static int index_4_17 = 4;
    public static int index_25_4 = 25;
    public static int index_9_11 = 9;
    public static int index_5_13 = 5;
    public static int index_1_29 = 1;
    public static int index_3_20 = 3;
    public static int index_39_2 = 39;
    public static int index_8_11 = 8;
    public static int index_5_14 = 5;
    public static int index_26_4 = 26;
    public static int index_10_8 = 10;
    public static int index_6_13 = 6;
    public static int index_0_34;
    public static int index_2_26 = 2;
    public static int index_4_18 = 4;
    public static int index_40_2 = 40;
    public static int index_6_14 = 6;
    public static int index_27_2 = 27;
    public static int index_11_7 = 11;
    public static int index_7_12 = 7;
    public static int index_1_30 = 1;
    public static int index_3_21 = 3;
    public static int index_0_35;
    public static int index_5_15 = 5;
    public static int index_41_2 = 41;
    public static int index_7_13 = 7;
    public static int index_28_2 = 28;
    public static int index_12_9 = 12;
    public static int index_8_12 = 8;
    public static int index_2_27 = 2;
    public static int index_4_19 = 4;
    public static int index_1_31 = 1;
    public static int index_6_15 = 6;
    public static int index_42_1 = 42;
    public static int index_0_36;
    public static int index_8_13 = 8;
    public static int index_29_2 = 29;
    public static int index_15_8 = 15;
    public static int index_9_12 = 9;
    public static int index_3_22 = 3;
    public static int index_5_16 = 5;
    public static int index_2_28 = 2;
    public static int index_7_14 = 7;
    public static int index_43_1 = 43;
    public static int index_1_32 = 1;
    public static int index_9_13 = 9;
    public static int index_30_2 = 30;
    public static int index_16_7 = 16;
    public static int index_10_9 = 10;
    public static int index_4_20 = 4;
    public static int index_6_16 = 6;
    public static int index_3_23 = 3;
    public static int index_8_14 = 8;
    public static int index_44_1 = 44;
    public static int index_2_29 = 2;
    public static int index_10_10 = 10;
    public static int index_31_2 = 31;
    public static int index_11_8 = 11;
    public static int index_6_17 = 6;
    public static int index_7_15 = 7;
    public static int index_4_21 = 4;
    public static int index_9_14 = 9;
    public static int index_45_1 = 45;
    public static int index_11_9 = 11;
    public static int index_32_2 = 32;
    public static int index_0_37;
    public static int index_12_10 = 12;
    public static int index_7_16 = 7;
    public static int index_8_15 = 8;
    public static int index_5_17 = 5;
    public static int index_10_11 = 10;
    /**
     * Declaration order means nothing for the index_ fields: values jump between small and large
     * numbers, and this last field holds 46 while 73 appears far earlier. A position is therefore
     * found by name, and appending a new field here shifts or renumbers no existing one.
     */
    public static int index_46_1 = 46;
    /**
     * An entry's position is its place in the array, and the ids in attrs_1 run in ascending
     * order, as in the other arrays here. attrs_1 has 29 entries, positions 0 to 28, with
     * 2130969029 at position 12. Inserting an id anywhere before it moves 2130969029 to position
     * 13. An index field holding 12 would then read a different id without any error being raised.
     */
    public static int[] attrs_1 = {2130968664, 2130968671, 2130968672, 2130968916, 2130968917, 2130968918, 2130968919,
            2130968920, 2130968921, 2130968962, 2130968991, 2130968992, 2130969029, 2130969159, 2130969167, 2130969173,
            2130969174, 2130969178, 2130969199, 2130969224, 2130969361, 2130969495, 2130969550, 2130969570, 2130969571,
            2130969708, 2130969712, 2130969871, 2130969885};
    /**
     * This array has one entry, so 0 is its only valid position, and only the index_0_ fields, all
     * holding 0, fit it. The same id also opens attrs_44, attrs_69 and attrs_102, so position 0
     * reads it in those arrays too. Their later positions hold ids that attrs_2 does not have at
     * all.
     */
    public static int[] attrs_2 = {16842931};
    public static int[] attrs_3 = {16843071};
    /**
     * This array is empty: no position is valid, and reading any element throws
     * ArrayIndexOutOfBoundsException. attrs_14 is also declared as new int[0], but each new
     * expression creates its own object. So attrs_4 == attrs_14 is false while
     * Arrays.equals(attrs_4, attrs_14) is true, and code comparing the two by reference tells them
     * apart.
     */
    public static int[] attrs_4 = new int[0];
    /**
     * attrs_5 starts with the same two ids as attrs_1, so positions 0 and 1 name the same ids in
     * both. After that they diverge: 2130969159 is at position 3 here but at position 13 in
     * attrs_1. A position taken from one array cannot be reused for another, even when the two
     * share ids.
     */
    public static int[] attrs_5 = {2130968664, 2130968671, 2130968830, 2130969159, 2130969712, 2130969885};
    public static int[] attrs_6 = {2130969060, 2130969206};
    /**
     * This array has eight entries, so valid positions run from 0 to 7. A field holding 7, such as
     * index_7_1, reads its last id, 2130969653. A field holding 8 is one past the end and throws.
     */
    public static int[] attrs_7 = {16842994, 2130968740, 2130968743, 2130969350, 2130969351, 2130969491, 2130969645,
            2130969653};
    /**
     * attrs_8 and attrs_124 hold the same six ids in the same order, at positions 0 to 5, yet they
     * are two separate array objects. Writing attrs_8[0] changes only attrs_8. attrs_8 ==
     * attrs_124 is false, although Arrays.equals on them returns true. Editing one declaration
     * leaves the other as it was.
     */
    public static int[] attrs_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * The id 16843161 is at position 1 here, but at position 0 in attrs_10 and at position 0 in
     * attrs_125. The same id has its own position in each array that contains it, so a position
     * belongs to one array, not to the id.
     */
    public static int[] attrs_9 = {16842960, 16843161};
    public static int[] attrs_10 = {16843161, 16843849, 16843850, 16843851};
    public static int[] attrs_11 = {16842964, 16843919, 16844096, 2130969029, 2130969061, 2130969339, 2130969340, 2130969341,
            2130969698};
    public static int[] attrs_12 = {2130969688, 2130969689, 2130969693, 2130969694};
    public static int[] attrs_13 = {2130969334, 2130969335, 2130969336};
    public static int[] attrs_14 = new int[0];
    /**
     * This array has four entries, positions 0 to 3. Its first id, 16843033, appears in no other
     * array here, so no other array can supply a position for it.
     */
    public static int[] attrs_15 = {16843033, 2130969677, 2130969868, 2130969869};
    /**
     * 16843074 is at position 0 here but at position 2 in attrs_127, which begins with 16843044
     * and 16843045. A 0 counted for attrs_16 would read 16843044 from attrs_127.
     */
    public static int[] attrs_16 = {16843074, 2130969862, 2130969863, 2130969864};
    public static int[] attrs_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * This array has 22 entries, positions 0 to 21, so a field holding 21 reaches its last id,
     * 2130969831. attrs_131 also contains 2130969133, 2130969142, 2130969776 and 2130969831 in the
     * same order but with different neighbours. As a result, 2130969776 is at position 20 here and
     * at position 14 in attrs_131.
     */
    public static int[] attrs_18 = {16842804, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130969007,
            2130969008, 2130969009, 2130969010, 2130969012, 2130969013, 2130969014, 2130969015, 2130969033, 2130969095,
            2130969133, 2130969142, 2130969254, 2130969343, 2130969776, 2130969831};
    /**
     * With more than 100 entries, this is one of the few arrays long enough for every index_
     * value, including 73. In an array this long, adding or removing a single id near the start
     * moves every later id. Every position counted against this array beyond that point would then
     * read a neighbouring id.
     */
    public static int[] attrs_19 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
            2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968593, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617,
            2130968624, 2130968625, 2130968626, 2130968627, 2130968655, 2130968713, 2130968732, 2130968733, 2130968734,
            2130968735, 2130968736, 2130968745, 2130968746, 2130968776, 2130968787, 2130968843, 2130968844, 2130968845,
            2130968847, 2130968848, 2130968849, 2130968850, 2130968876, 2130968878, 2130968900, 2130968931, 2130968982,
            2130968987, 2130968988, 2130968997, 2130969002, 2130969020, 2130969021, 2130969025, 2130969026, 2130969028,
            2130969173, 2130969193, 2130969346, 2130969347, 2130969348, 2130969349, 2130969352, 2130969353, 2130969354,
            2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969525, 2130969526, 2130969527,
            2130969549, 2130969551, 2130969578, 2130969580, 2130969581, 2130969582, 2130969607, 2130969612, 2130969614,
            2130969615, 2130969664, 2130969665, 2130969724, 2130969799, 2130969801, 2130969802, 2130969803, 2130969805,
            2130969806, 2130969807, 2130969808, 2130969819, 2130969820, 2130969888, 2130969890, 2130969892, 2130969893,
            2130969933, 2130969948, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969956,
            2130969957, 2130969958};
    /**
     * This array has 27 entries, positions 0 to 26, and its last id, 2130969932, is at position
     * 26. Position 17 holds 2130968691, and position 18 jumps to 2130969175. Values at adjacent
     * positions are not numerically adjacent, so a position cannot be worked out from the id's
     * value.
     */
    public static int[] attrs_20 = {2130968653, 2130968665, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679,
            2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689,
            2130968690, 2130968691, 2130969175, 2130969176, 2130969253, 2130969420, 2130969425, 2130969502, 2130969504,
            2130969931, 2130969932};
    /**
     * 2130969901 is at position 7 here but at position 24 in attrs_119, which holds 17 smaller ids
     * before it. This array has ten entries, so any field holding 10 or more would throw here.
     */
    public static int[] attrs_21 = {16843065, 2130969164, 2130969200, 2130969205, 2130969435, 2130969633, 2130969635,
            2130969901, 2130969904, 2130969911};
    public static int[] attrs_22 = {2130968622, 2130968673, 2130969029, 2130969079, 2130969080, 2130969081, 2130969082,
            2130969083, 2130969084, 2130969085, 2130969168, 2130969430, 2130969494, 2130969517, 2130969519, 2130969520,
            2130969592};
    public static int[] attrs_23 = {16843072, 2130968906, 2130969218, 2130969619, 2130969627};
    public static int[] attrs_24 = {16843039, 16843040, 16843840, 2130968673, 2130968698, 2130968699, 2130968700, 2130968701,
            2130968702, 2130968704, 2130968705, 2130968706, 2130968707, 2130969150, 2130969367, 2130969368, 2130969369,
            2130969517, 2130969519, 2130969520, 2130969524, 2130969619, 2130969627, 2130969632};
    /**
     * This array holds a single id, so 0 is its only position. The same is true of attrs_3,
     * attrs_47, attrs_51, attrs_106, attrs_108, attrs_112, attrs_113, attrs_125, attrs_126,
     * attrs_128, attrs_132 and attrs_142. A field holding anything above 0 is out of range for all
     * of them.
     */
    public static int[] attrs_25 = {2130968633};
    public static int[] attrs_26 = {2130969577, 2130969630};
    public static int[] attrs_27 = {16843071, 16843072, 2130968749, 2130968750, 2130968752, 2130968754, 2130968756,
            2130968757, 2130968922, 2130968923, 2130968925, 2130968926, 2130968928};
    public static int[] attrs_28 = {2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765,
            2130968766, 2130968767, 2130968768, 2130968769};
    public static int[] attrs_29 = {16843016, 2130968773, 2130968774, 2130968775};
    public static int[] attrs_30 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968779,
            2130968780, 2130968784, 2130968785, 2130968788, 2130968789, 2130968790, 2130968792, 2130968793, 2130968794,
            2130968795, 2130968796, 2130968797, 2130968798, 2130968803, 2130968804, 2130968805, 2130968807, 2130968823,
            2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130969047, 2130969165, 2130969180,
            2130969185, 2130969594, 2130969619, 2130969627, 2130969641, 2130969821, 2130969837};
    /**
     * 2130969616 and 2130969656 sit at positions 4 and 6 here, but at positions 2 and 3 in
     * attrs_76. That gives two ids and four different positions across the two arrays, each valid
     * only in its own array.
     */
    public static int[] attrs_31 = {2130968778, 2130968799, 2130968800, 2130968801, 2130969616, 2130969654, 2130969656};
    public static int[] attrs_32 = {2130969201, 2130969203, 2130969204};
    public static int[] attrs_33 = {2130968819, 2130968822};
    public static int[] attrs_34 = {2130968820, 2130969398, 2130969617};
    public static int[] attrs_35 = {2130968834, 2130968835, 2130968836, 2130968929, 2130969063, 2130969064, 2130969065,
            2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969078, 2130969144, 2130969424, 2130969601,
            2130969603, 2130969699, 2130969871, 2130969873, 2130969874, 2130969881, 2130969884, 2130969887};
    public static int[] attrs_36 = {2130969264, 2130969265};
    /**
     * 16843173 is position 0 here and in attrs_59, but position 2 in attrs_99, which starts with
     * two smaller ids. This array has five entries, positions 0 to 4.
     */
    public static int[] attrs_37 = {16843173, 16843551, 16844359, 2130968634, 2130969249};
    public static int[] attrs_38 = {16843015, 2130968737, 2130968747, 2130968748};
    public static int[] attrs_39 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968638, 2130968641,
            2130968693, 2130968694, 2130968695, 2130968771, 2130968911, 2130968912, 2130969006, 2130969113, 2130969114,
            2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123,
            2130969124, 2130969125, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969155, 2130969266,
            2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275,
            2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
            2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293,
            2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302,
            2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
            2130969313, 2130969314, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
            2130969327, 2130969338, 2130969485, 2130969486, 2130969533, 2130969541, 2130969547, 2130969572, 2130969573,
            2130969574, 2130969914, 2130969916, 2130969918, 2130969938};
    public static int[] attrs_40 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968693, 2130968694, 2130968695, 2130968771,
            2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968908, 2130968911, 2130968912, 2130969113,
            2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
            2130969123, 2130969124, 2130969125, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969155,
            2130969257, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273,
            2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282,
            2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291,
            2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
            2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
            2130969310, 2130969311, 2130969313, 2130969314, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322,
            2130969323, 2130969324, 2130969327, 2130969332, 2130969338};
    public static int[] attrs_41 = {2130968914, 2130969546};
    public static int[] attrs_42 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968638, 2130968641, 2130968693, 2130968694, 2130968695, 2130968771, 2130968907, 2130968911, 2130968912,
            2130968979, 2130969006, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119,
            2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969127, 2130969128, 2130969129,
            2130969130, 2130969131, 2130969155, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271,
            2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280,
            2130969281, 2130969282, 2130969283, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290,
            2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299,
            2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969308, 2130969309,
            2130969310, 2130969311, 2130969313, 2130969314, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322,
            2130969323, 2130969324, 2130969327, 2130969338, 2130969485, 2130969486, 2130969533, 2130969541, 2130969547,
            2130969574, 2130969916, 2130969918};
    public static int[] attrs_43 = {2130969248, 2130969696};
    public static int[] attrs_44 = {16842931, 2130969261, 2130969262, 2130969263, 2130969312, 2130969325, 2130969326};
    public static int[] attrs_45 = {2130968652, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961,
            2130968963, 2130968964, 2130968965, 2130969432};
    public static int[] attrs_46 = {2130968649, 2130968650, 2130968692, 2130968842, 2130969011, 2130969149, 2130969663,
            2130969843};
    /**
     * This array's one id, 2130969029, also appears at position 12 in attrs_1, position 3 in
     * attrs_11 and position 1 in attrs_48. The index counted for attrs_47 is 0, and using that 0
     * with attrs_1 reads 2130968664 instead.
     */
    public static int[] attrs_47 = {2130969029};
    public static int[] attrs_48 = {2130968833, 2130969029, 2130969071, 2130969072, 2130969165, 2130969641, 2130969646};
    public static int[] attrs_49 = {2130968696, 2130968697};
    public static int[] attrs_50 = {16842766, 2130968673, 2130968674, 2130968712, 2130969029, 2130969047, 2130969086,
            2130969087, 2130969165, 2130969177, 2130969422, 2130969567, 2130969594, 2130969619, 2130969627, 2130969641,
            2130969926};
    /**
     * This array holds only the first id of attrs_49. Position 0 names 2130968696 in both arrays,
     * while position 1 exists only in attrs_49.
     */
    public static int[] attrs_51 = {2130968696};
    public static int[] attrs_52 = {2130969235, 2130969344};
    public static int[] attrs_53 = {2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140};
    public static int[] attrs_54 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969132, 2130969141, 2130969142,
            2130969143, 2130969923};
    public static int[] attrs_55 = {16843017, 16843264, 2130969146};
    /**
     * attrs_57 is attrs_56 without its middle id. 16842755 keeps position 0 in both, but 16842961
     * moves from position 2 here to position 1 in attrs_57. Position 2 counted against this array
     * runs past the end of attrs_57.
     */
    public static int[] attrs_56 = {16842755, 16842960, 16842961};
    public static int[] attrs_57 = {16842755, 16842961};
    public static int[] attrs_58 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static int[] attrs_59 = {16843173, 16844052};
    public static int[] attrs_60 = {2130968636, 2130968709, 2130968731, 2130968930, 2130968951, 2130969194, 2130969195,
            2130969196, 2130969197, 2130969515, 2130969596, 2130969597, 2130969598, 2130969940};
    public static int[] attrs_61 = {2130969367, 2130969368, 2130969369, 2130969517, 2130969519, 2130969520, 2130969522,
            2130969524};
    public static int[] attrs_62 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968955, 2130969148, 2130969485, 2130969487, 2130969914, 2130969916,
            2130969918};
    public static int[] attrs_63 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968955, 2130969148, 2130969485, 2130969487, 2130969916, 2130969918, 2130969942, 2130969943,
            2130969944, 2130969945, 2130969946};
    public static int[] attrs_64 = {2130968955, 2130969006, 2130969148, 2130969246, 2130969487, 2130969533, 2130969535,
            2130969536, 2130969537, 2130969538, 2130969657, 2130969916};
    /**
     * attrs_63 and attrs_65 both have 21 entries and agree at positions 0 to 15. From position 16
     * on they are offset: attrs_63 holds 2130969942 at 16, while attrs_65 holds 2130969941 at 16
     * and 2130969942 at 17. Equal lengths therefore do not make positions interchangeable.
     */
    public static int[] attrs_65 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968955, 2130969148, 2130969485, 2130969487, 2130969916, 2130969918, 2130969941, 2130969942,
            2130969943, 2130969944, 2130969945};
    public static int[] attrs_66 = {2130969148, 2130969487, 2130969488, 2130969489, 2130969505, 2130969507, 2130969508,
            2130969920, 2130969921, 2130969922, 2130969935, 2130969936, 2130969937};
    /**
     * This array has 76 entries, positions 0 to 75, so every index_ value up to 73 is in range.
     * Its final four ids, 2130969421 to 2130969438, are at positions 72 to 75.
     */
    public static int[] attrs_67 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968693, 2130968694, 2130968695, 2130968771, 2130968911, 2130968912, 2130969155, 2130969266, 2130969267,
            2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276,
            2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285,
            2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294,
            2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969301, 2130969302, 2130969303, 2130969304,
            2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969313, 2130969314,
            2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969327, 2130969338,
            2130969421, 2130969427, 2130969434, 2130969438};
    public static int[] attrs_68 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968992, 2130969000, 2130969428,
            2130969639};
    public static int[] attrs_69 = {16842931, 16842996, 16842997, 16843137};
    public static int[] attrs_70 = {2130969198, 2130969202, 2130969910};
    public static int[] attrs_71 = {16843436, 16843437};
    public static int[] attrs_72 = {2130968666, 2130968667, 2130968668, 2130968669, 2130968673};
    public static int[] attrs_73 = {2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375};
    public static int[] attrs_74 = {16843296, 16843916, 2130969019, 2130969649, 2130969650, 2130969651, 2130969652};
    public static int[] attrs_75 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968673, 2130968674,
            2130968939, 2130969029, 2130969178, 2130969181, 2130969182, 2130969183, 2130969186, 2130969187, 2130969594,
            2130969619, 2130969627, 2130969700, 2130969701, 2130969886};
    public static int[] attrs_76 = {16842766, 2130968777, 2130969616, 2130969656};
    public static int[] attrs_77 = {16843277, 2130968673, 2130968966, 2130968967, 2130968968, 2130968969, 2130969501,
            2130969579, 2130969959, 2130969960, 2130969961};
    public static int[] attrs_78 = {16843191, 16843192, 16843193, 16843194, 2130969216, 2130969228, 2130969229, 2130969236,
            2130969237, 2130969242};
    public static int[] attrs_79 = {16843237, 2130968753, 2130968779, 2130968781, 2130968782, 2130968783, 2130968784,
            2130969594, 2130969619, 2130969627, 2130969690, 2130969700, 2130969701};
    public static int[] attrs_80 = {16843015, 2130968737, 2130968739, 2130968741, 2130968742, 2130968747, 2130968770,
            2130968786, 2130969050, 2130969057, 2130969928};
    public static int[] attrs_81 = {2130969691, 2130969692};
    public static int[] attrs_82 = {2130968993, 2130968998, 2130968999, 2130969001, 2130969255};
    public static int[] attrs_83 = {2130968747, 2130969928};
    public static int[] attrs_84 = {2130969619, 2130969627};
    public static int[] attrs_85 = {2130969847, 2130969848, 2130969849, 2130969850, 2130969905, 2130969906, 2130969907};
    /**
     * attrs_86 and attrs_87 differ only at position 0. Positions 1 and 2 hold 16844159 and
     * 2130969343 in both, so only position 0 reads a different id between the two.
     */
    public static int[] attrs_86 = {16843958, 16844159, 2130969343};
    public static int[] attrs_87 = {16842804, 16844159, 2130969343};
    public static int[] attrs_88 = {2130968673, 2130968821, 2130969247};
    public static int[] attrs_89 = {2130969362, 2130969364, 2130969494, 2130969709, 2130969872};
    /**
     * 16843230 is at position 3 here and at position 5 in attrs_91, which has two extra ids before
     * it. This array's last id, 16843232, does not appear in attrs_91 at all, so position 5
     * counted here has no equivalent there.
     */
    public static int[] attrs_90 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] attrs_91 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968635, 2130968915,
            2130969186, 2130969187, 2130969503, 2130969634, 2130969895};
    public static int[] attrs_92 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969566,
            2130969702};
    public static int[] attrs_93 = {2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444};
    public static int[] attrs_94 = {2130968638, 2130968641, 2130969006, 2130969484, 2130969486, 2130969533, 2130969572,
            2130969573, 2130969574, 2130969916};
    public static int[] attrs_95 = {2130969506, 2130969509};
    public static int[] attrs_96 = {2130968647, 2130968952, 2130969257, 2130969445, 2130969485, 2130969642};
    public static int[] attrs_97 = {2130968970, 2130969258};
    public static int[] attrs_98 = {2130969773, 2130969774, 2130969775};
    public static int[] attrs_99 = {16843093, 16843097, 16843173, 2130969366, 2130969619};
    public static int[] attrs_100 = {2130968615, 2130968673, 2130969029, 2130969214, 2130969215, 2130969220, 2130969221,
            2130969225, 2130969226, 2130969227, 2130969239, 2130969240, 2130969241, 2130969242, 2130969252, 2130969429};
    public static int[] attrs_101 = {2130969158, 2130969223, 2130969431, 2130969517, 2130969522, 2130969524, 2130969619,
            2130969627};
    public static int[] attrs_102 = {16842931, 16842964, 16842973, 16843039, 2130968715, 2130968998, 2130968999, 2130969017,
            2130969029, 2130969158, 2130969215, 2130969217, 2130969219, 2130969220, 2130969221, 2130969222, 2130969227,
            2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969238, 2130969240,
            2130969242, 2130969243, 2130969429, 2130969619, 2130969627, 2130969703, 2130969704, 2130969705, 2130969706,
            2130969896};
    public static int[] attrs_103 = {2130968818, 2130969772};
    public static int[] attrs_104 = {2130968654, 2130969003, 2130969004, 2130969005, 2130969342, 2130969417, 2130969426,
            2130969490, 2130969499, 2130969511, 2130969595, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676,
            2130969897, 2130969898, 2130969899};
    public static int[] attrs_105 = {16843126, 16843465, 2130969514};
    public static int[] attrs_106 = {2130969687};
    public static int[] attrs_107 = {16842972, 16843551, 2130969300, 2130969485, 2130969938};
    /**
     * The single id 2130969398 is at position 0 here and at position 1 in attrs_34.
     */
    public static int[] attrs_108 = {2130969398};
    public static int[] attrs_109 = {2130969436, 2130969930};
    public static int[] attrs_110 = {2130969516, 2130969523};
    public static int[] attrs_111 = {16842948, 16842987, 16842993, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092,
            2130969259, 2130969593, 2130969662, 2130969678};
    public static int[] attrs_112 = {2130969208};
    public static int[] attrs_113 = {2130968703};
    public static int[] attrs_114 = {16842804, 16843087, 16843088, 2130968673, 2130968971, 2130968973, 2130969029, 2130969145,
            2130969166, 2130969494, 2130969700, 2130969701, 2130969870};
    public static int[] attrs_115 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968639,
            2130968640, 2130968656, 2130968663, 2130968673, 2130968823, 2130968905, 2130968972, 2130969154, 2130969158,
            2130969166, 2130969188, 2130969256, 2130969575, 2130969576, 2130969604, 2130969605, 2130969606, 2130969707,
            2130969716, 2130969927, 2130969939};
    public static int[] attrs_116 = {2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968940, 2130968941,
            2130968942, 2130968943, 2130968944};
    public static int[] attrs_117 = {2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928,
            2130969619, 2130969627, 2130969700, 2130969701};
    public static int[] attrs_118 = {16843039, 16843040, 16843840, 2130968673, 2130968698, 2130968933, 2130969619, 2130969627};
    public static int[] attrs_119 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969156, 2130969157, 2130969250,
            2130969251, 2130969437, 2130969844, 2130969845, 2130969846, 2130969851, 2130969852, 2130969853, 2130969857,
            2130969858, 2130969859, 2130969860, 2130969861, 2130969865, 2130969866, 2130969867, 2130969901, 2130969902,
            2130969903, 2130969908, 2130969909, 2130969910};
    public static int[] attrs_120 = {2130969659, 2130969660, 2130969661};
    public static int[] attrs_121 = {16843039, 2130968613, 2130968642, 2130968670, 2130968673, 2130968674, 2130969029,
            2130969418, 2130969619, 2130969627};
    public static int[] attrs_122 = {16842930, 16843126, 16843131, 16843362, 2130969550};
    public static int[] attrs_123 = {16842960, 2130968913};
    public static int[] attrs_124 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] attrs_125 = {16843161};
    public static int[] attrs_126 = {2130968974};
    public static int[] attrs_127 = {16843044, 16843045, 16843074, 2130969644, 2130969671, 2130969720, 2130969721, 2130969725,
            2130969854, 2130969855, 2130969856, 2130969900, 2130969912, 2130969913};
    /**
     * The one id here, 2130969928, is also the last entry of attrs_83, at position 1, and of
     * attrs_80, which has eleven entries, at position 10. Only in this array does it sit at
     * position 0.
     */
    public static int[] attrs_128 = {2130969928};
    public static int[] attrs_129 = {16842754, 16842994, 16843087};
    public static int[] attrs_130 = {2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747,
            2130969748, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756,
            2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969764, 2130969765, 2130969767,
            2130969768, 2130969769};
    public static int[] attrs_131 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969133, 2130969142, 2130969776, 2130969831};
    public static int[] attrs_132 = {2130969826};
    /**
     * This array has 74 entries, so its last position equals the largest index_ value, 73. It
     * holds 2130969619 and 2130969627 at positions 62 and 63, while attrs_84 holds the same two
     * ids at positions 0 and 1.
     */
    public static int[] attrs_133 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968720,
            2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729,
            2130968730, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968953, 2130968954,
            2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969051,
            2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969058, 2130969059, 2130969062, 2130969160,
            2130969161, 2130969162, 2130969163, 2130969169, 2130969170, 2130969171, 2130969172, 2130969528, 2130969529,
            2130969530, 2130969531, 2130969532, 2130969543, 2130969544, 2130969545, 2130969563, 2130969564, 2130969565,
            2130969619, 2130969627, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686,
            2130969713, 2130969714, 2130969715};
    public static int[] attrs_134 = {16842804, 2130969045, 2130969046};
    public static int[] attrs_135 = {16842927, 16843072, 2130968738, 2130968831, 2130968832, 2130968916, 2130968917,
            2130968918, 2130968919, 2130968920, 2130968921, 2130969361, 2130969363, 2130969419, 2130969429, 2130969492,
            2130969493, 2130969550, 2130969708, 2130969710, 2130969711, 2130969871, 2130969875, 2130969876, 2130969877,
            2130969878, 2130969879, 2130969880, 2130969882, 2130969883};
    public static int[] attrs_136 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968673,
            2130969640};
    public static int[] attrs_137 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969914};
    public static int[] attrs_138 = {16842960, 2130968662, 2130968909, 2130968910, 2130969023, 2130969258, 2130969482,
            2130969533, 2130969679, 2130969915, 2130969917};
    /**
     * 2130968913 is at position 0 here but at position 1 in attrs_123, after 16842960. This array
     * has five entries, positions 0 to 4.
     */
    public static int[] attrs_139 = {2130968913, 2130969588, 2130969589, 2130969590, 2130969591};
    public static int[] attrs_140 = {16842752, 16842970, 2130969518, 2130969521, 2130969842};
    public static int[] attrs_141 = {16842964, 2130968673, 2130968674};
    /**
     * The single id 16842948 is at position 0 here and also opens attrs_39, attrs_40, attrs_42,
     * attrs_67 and attrs_111, so position 0 reads it in all six arrays. In attrs_68 it sits at
     * position 1 instead.
     */
    public static int[] attrs_142 = {16842948};
    /**
     * This last array has three entries, positions 0 to 2. 16842960 at position 0 here is also at
     * position 0 in attrs_9 and attrs_123, but at position 1 in attrs_39, attrs_42 and attrs_56.
     */
    public static int[] attrs_143 = {16842960, 16842994, 16842995};
}
