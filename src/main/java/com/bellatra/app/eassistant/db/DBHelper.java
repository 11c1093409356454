/*
 * Creates and seeds the app's local SQLite database through Android's SQLiteOpenHelper callbacks.
 * On first open, onCreate issues twelve CREATE TABLE statements covering groups, members,
 * templates, label definitions, backgrounds, QR codes and devices. It then fills three areas with
 * built-in rows: eight label_def rows, twenty-six template_background rows, and twenty-six
 * template rows, each followed by its template_label rows. Template and label rows are tied
 * together only by the row id that db.insert returns for each template, so the order of inserts
 * carries meaning. onUpgrade handles one version step by rebuilding the device table.
 */
package com.bellatra.app.eassistant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellatra.app.eassistant.entity.LabelDef;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateBackground;
import com.bellatra.app.eassistant.entity.TemplateLabel;

/**
 * Package-private, so only code in this package can open the database through it. It declares no
 * fields: all state lives in the SQLiteDatabase handed to each callback.
 */
class DBHelper extends SQLiteOpenHelper {
    /**
     * Passes every argument straight to SQLiteOpenHelper. That helper compares the version given
     * here with the one stored in the database file, then calls onCreate for a new file or
     * onUpgrade when the stored version is lower.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs when the database file is first created, inside the transaction SQLiteOpenHelper opens
     * for it, so an exception from any execSQL rolls the whole new database back. Tables are
     * created before any seeding because the three seeders insert into label_def,
     * template_background, template and template_label. No table declares a foreign key. Links
     * such as group_label.group_id, member_label.member_id, member_label.group_label_id and
     * template_label.template_id are plain integer columns whose consistency rests on the
     * inserting code.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建分组表
        db.execSQL("CREATE TABLE `group_` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `name` varchar(64)," + // 分组名
                "  `modified_dt` integer," + // 修改日期
                "  `mirror` tinyint," +// 是否反向打印
                "  `front_label_count` tinyint," +// 正面字段个数
                "  `back_label_count` tinyint" +// 反面字段个数
                ")");

        // 创建分组字段表
        db.execSQL("CREATE TABLE `group_label` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `group_id` INTEGER," +
                "  `label_name_res` varchar(32)," +// 字段资源id
                "  `label_name` varchar(64)," +// 字段名称
                "  `side` tinyint" +// 正反面
                ")");

        // 创建人员表
        db.execSQL("CREATE TABLE `member` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `group_id` int," +
                "  `modified_dt` integer" +
                ")");

        // 创建单个人员字段表
        db.execSQL("CREATE TABLE `member_label` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `member_id` INTEGER," +
                "  `group_label_id` INTEGER," +// 对应分组字段表的id
                "  `value` varchar(64)" + // 字段值
                ")");

        // 创建模板表
        db.execSQL("CREATE TABLE `template` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `background_id` int," +
                "  `name` varchar(64)," +
                "  `type` int," +// 模板类型
                "  `label_count` int" +// 模板字段个数
                ")");

        // 创建模板字段表
        db.execSQL("CREATE TABLE `template_label` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `template_id` INTEGER," +
                "  `label_name_res_id` varchar(32)," +
                "  `label_name` varchar(32)," +
                "  `text_size` int," +
                "  `text_color` int," +
                "  `text_font` int," +
                "  `text_align` int," +
                "  `x` int," + // x坐标
                "  `y` int," + // y坐标
                "  `width` int," + // 宽
                "  `height` int" + // 高
                ")");

        // 创建字段定义表
        db.execSQL("CREATE TABLE `label_def` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `name_res_id` varchar(64)," + // 字段名称
                "  `text_size` int," +
                "  `text_color` int," +
                "  `text_font` int," +
                "  `text_align` int," +
                "  `checked_by_default` tinyint," +// 是否默认选中
                "  `x` int," + // x坐标
                "  `y` int," + // y坐标
                "  `width` int," + // 宽
                "  `height` int," + // 高
                "  `side` tinyint" +// 正反面
                ")");

        // 创建模板背景图表
        db.execSQL("CREATE TABLE `template_background` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `type` int," +// 1-系统背景图
                "  `deleted` int" +// 背景图是否被删除
                ")"
        );

        // 创建模板二维码表
        db.execSQL("CREATE TABLE `template_qrcode` (" +
                " `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `template_id` INTEGER," +
                "  `type` int," +
                "  `text` varchar(200)," + // 二维码内容
                "   `x` int," + // x坐标
                "   `y` int," + // y坐标
                "   `width` int," + // 宽
                "  `height` int" + // 高
                ")"
        );

        // 创建设备分组表
        db.execSQL("create table `device_group` (" +
                " `id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " `name` varchar(32), " +
                "  `create_datetime` INTEGER " +
                ");");

        // 创建分组连接设备表
        db.execSQL("create table `link_device_group` ( " +
                " `device_id` INTEGER, " +
                "  `device_group_id` INTEGER " +
                ");");

        // 创建设备表
        db.execSQL("create table `device` (" +
                " `id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " `name` varchar(64)," +
                " `mac` varchar(20)," +
                " `bluetooth_name` varchar(20)" +
                ");");

        // 添加字段定义数据
        addLabelDefs(db);
        // 内置背景
        addBuildInBackgrounds(db);
        //添加内置模板
        addBuildInTemplates(db);

        // 新建数据库时按版本1执行一次升级
        onUpgrade(db, 1, 3);
    }

    /**
     * Called by SQLiteOpenHelper when the stored version is below the one given to the
     * constructor, and also called directly at the end of onCreate. Only one transition is
     * handled, and it touches just the device table, leaving all other tables and seeded rows as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Matches only the exact pair 2 and 3. The call from onCreate with (1, 3), an upgrade from
        // version 1 straight to 3, and any pair ending above 3 all skip this block and leave
        // device unchanged.
        if (oldVersion == 2 && newVersion == 3) {// 从版本2升级到3时重建device表
            // Dropping the table removes every stored device row. link_device_group is not touched
            // here, so the device_id values it holds stay as they were.
            db.execSQL("drop table device");
            // The definition matches the one in onCreate, so a database upgraded from version 2
            // and a newly created one end up with the same device table. Edit both statements
            // together.
            db.execSQL("create table `device` (" +
                    " `id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " `name` varchar(64)," +
                    " `mac` varchar(20)," +
                    " `bluetooth_name` varchar(20)" +
                    ");");
        }
    }

    // 添加字段定义
    private void addLabelDefs(SQLiteDatabase db) {
        // 姓名
        db.insert("label_def", null, new LabelDef(
                "label_name",
                3,
                1,
                0,
                0,
                true,
                10,
                180,
                250,
                100,
                1
        ).buildContentValues());

        // 公司
        db.insert("label_def", null, new LabelDef(
                "label_company",
                3,
                1,
                0,
                1,
                true,
                270,
                180,
                250,
                100,
                1
        ).buildContentValues());

        // 职位
        db.insert("label_def", null, new LabelDef(
                "label_position",
                3,
                1,
                0,
                2,
                true,
                540,
                180,
                250,
                100,
                1
        ).buildContentValues());

        // The eleven LabelDef arguments match in count the label_def columns after id, with the
        // single boolean where checked_by_default sits. Read in that order, this row and the next
        // two share y 40, height 60 and width 250, and sit at x 10, 270 and 540. That gives 10 +
        // 250 = 260, leaving 10 units before the middle box, and 270 + 250 = 520, leaving 20
        // before the last. The value just before the boolean steps 0, 1, 2 from left to right, as
        // in the name, company and position rows at y 180.
        db.insert("label_def", null, new LabelDef(
                "",
                1,
                3,
                0,
                0,
                false,
                10,
                40,
                250,
                60,
                0
        ).buildContentValues());

        // Middle box of the y 40 band, in the same x 270 column the company row uses at y 180.
        // Like the row before it, it passes an empty first argument and ends with 0, while the
        // meeting-time row beside it ends with 2.
        db.insert("label_def", null, new LabelDef(
                "",
                1,
                3,
                0,
                1,
                false,
                270,
                40,
                250,
                60,
                0
        ).buildContentValues());

        // 会议时间
        db.insert("label_def", null, new LabelDef(
                "label_meeting_time",
                1,
                3,
                0,
                2,
                false,
                540,
                40,
                250,
                60,
                2
        ).buildContentValues());

        // 会议议题
        db.insert("label_def", null, new LabelDef(
                "label_meeting_topic",
                3,
                3,
                0,
                0,
                false,
                10,
                350,
                300,
                100,
                2
        ).buildContentValues());

        // Shares y 350, height 100 and width 300 with the meeting-topic row before it. That box
        // ends at 10 + 300 = 310, leaving 50 units before x 360, and this one ends at 360 + 300 =
        // 660. As the eighth insert into a freshly created label_def, it gets id 8 when every
        // insert succeeds.
        db.insert("label_def", null, new LabelDef(
                "",
                3,
                3,
                0,
                2,
                false,
                360,
                350,
                300,
                100,
                0
        ).buildContentValues());
    }

    // 添加内置背景
    public void addBuildInBackgrounds(SQLiteDatabase db) {
        // Runs exactly 26 times. In the new table, the rows get ids 1 through 26 in insert order,
        // which is the same range the second Template argument covers across the 26 built-in
        // templates below. The method is public and checks for nothing already present, so each
        // further call appends 26 more rows with higher ids.
        for (int i = 0; i < 26; i++) {
            // Every row is built from the same argument 1, so the rows differ only by their
            // generated id.
            db.insert("template_background", null, new TemplateBackground(
                    1
            ).buildContentValues());
        }
    }

    // 添加内置模板
    private void addBuildInTemplates(SQLiteDatabase db) {
        // Holds the row id returned by the most recent template insert. db.insert gives the new
        // rowid, or -1 on an error, and each following label row stores that value as its parent.
        // A label insert must stay after its own template insert; moving it above would attach it
        // to the previous template.
        long id;
        // 模板一
        id = db.insert("template", null, new Template(
                "",
                1,
                5
        ).buildContentValues());
        // Template one has five label rows, matching the 5 passed to its Template. Throughout this
        // method, the third Template argument equals the number of label rows inserted after it
        // (3, 4, 5 or 8). Each TemplateLabel ends with four numbers in the order of the closing x,
        // y, width and height columns of template_label, and the comments below use those names.
        // This name box spans x 30 to 30 + 450 = 480 and y 162 to 302.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                1,
                0,
                2,
                30,
                162,
                450,
                140
        ).buildContentValues());
        // Company box spans x 45 to 425 and y 36 to 96, so it ends 45 units short of the remark
        // box that starts at x 470 in nearly the same band.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                45,
                36,
                380,
                60
        ).buildContentValues());
        // Position box spans x 520 to 766 and y 210 to 270, leaving 40 units between it and the
        // name box's right edge at 480.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                1,
                0,
                0,
                520,
                210,
                246,
                60
        ).buildContentValues());
        // Spans x 470 to 770 and y 30 to 90, to the right of the company box on the top band.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                3,
                0,
                2,
                470,
                30,
                300,
                60
        ).buildContentValues());
        // Sits at y 390 to 450, well below the name box, which ends at y 302.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                1,
                3,
                0,
                0,
                45,
                390,
                300,
                60
        ).buildContentValues());
        // 模板二
        id = db.insert("template", null, new Template(
                "",
                2,
                3
        ).buildContentValues());
        // Template two has three rows. The name box spans x 40 to 760 and y 140 to 280.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                1,
                40,
                140,
                720,
                140
        ).buildContentValues());
        // Uses the same x 40 and width 720 as the name box and starts at y 285, 5 units below the
        // name box's bottom at 280, so the two stack as full-width rows.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                1,
                40,
                285,
                720,
                60
        ).buildContentValues());
        // Spans x 290 to 770 and y 40 to 100, the top band above the name box.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                2,
                290,
                40,
                480,
                60
        ).buildContentValues());
        // 模板三
        id = db.insert("template", null, new Template(
                "",
                3,
                3
        ).buildContentValues());
        // Template three reuses template two's full-width layout: the name box spans x 40 to 760
        // and y 135 to 275.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                1,
                40,
                135,
                720,
                140
        ).buildContentValues());
        // Spans x 24 to 444 and y 90 to 150.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                24,
                90,
                420,
                60
        ).buildContentValues());
        // Starts at y 282, 7 units below the name box's bottom at 275. It has the same four
        // trailing numbers as template six's position row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                1,
                40,
                282,
                720,
                60
        ).buildContentValues());
        // 模板四
        id = db.insert("template", null, new Template(
                "",
                4,
                3
        ).buildContentValues());
        // Template four's name box spans x 30 to 480 and y 160 to 300, close to template one's box
        // but 2 units higher.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                0,
                0,
                2,
                30,
                160,
                450,
                140
        ).buildContentValues());
        // Spans x 282 to 762 and y 30 to 90.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                2,
                0,
                2,
                282,
                30,
                480,
                60
        ).buildContentValues());
        // Its trailing four numbers equal those of template one's position row (520, 210, 246,
        // 60). Only the second leading number differs: 0 here against 1 there.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                0,
                0,
                0,
                520,
                210,
                246,
                60
        ).buildContentValues());
        // 模板五
        id = db.insert("template", null, new Template(
                "",
                5,
                3
        ).buildContentValues());
        // Template five's name box spans x 30 to 480 and y 150 to 290.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                2,
                30,
                150,
                450,
                140
        ).buildContentValues());
        // Spans x 30 to 510 and y 30 to 90.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                30,
                30,
                480,
                60
        ).buildContentValues());
        // Starts at x 510, where the company box above ends, and spans to 756 at y 190 to 250.
        // That leaves 30 units right of the name box's edge at 480.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                510,
                190,
                246,
                60
        ).buildContentValues());
        // 模板六
        id = db.insert("template", null, new Template(
                "",
                6,
                3
        ).buildContentValues());
        // Template six's name box spans x 40 to 760 and y 138 to 278.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                1,
                0,
                1,
                40,
                138,
                720,
                140
        ).buildContentValues());
        // Spans x 18 to 618 and y 12 to 72, above the name box.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                18,
                12,
                600,
                60
        ).buildContentValues());
        // Starts at y 282, 4 units below the name box's bottom at 278, with the same x and width.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                1,
                0,
                1,
                40,
                282,
                720,
                60
        ).buildContentValues());
        // 模板七
        id = db.insert("template", null, new Template(
                "",
                7,
                3
        ).buildContentValues());
        // Template seven's name box spans x 30 to 480 and y 160 to 300. Template nine's name row
        // repeats these arguments exactly.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                2,
                30,
                160,
                450,
                140
        ).buildContentValues());
        // Spans x 70 to 730 and y 36 to 96.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                1,
                70,
                36,
                660,
                60
        ).buildContentValues());
        // Width 240 rather than the 246 used by templates one, four and five, so the box ends at x
        // 760.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                520,
                210,
                240,
                60
        ).buildContentValues());
        // 模板八
        id = db.insert("template", null, new Template(
                "",
                8,
                3
        ).buildContentValues());
        // Template eight's three label rows repeat template seven's argument for argument. The
        // Template rows differ only in their second argument, 7 against 8, so an edit to one set
        // is not reflected in the other.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                2,
                30,
                160,
                450,
                140
        ).buildContentValues());
        // Same values as template seven's company row: x 70 to 730, y 36 to 96.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                1,
                70,
                36,
                660,
                60
        ).buildContentValues());
        // Same values as template seven's position row: x 520 to 760, y 210 to 270.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                520,
                210,
                240,
                60
        ).buildContentValues());
        // 模板九
        id = db.insert("template", null, new Template(
                "",
                9,
                4
        ).buildContentValues());
        // Template nine has four rows. Its name and position rows copy template seven's, while the
        // company and remark rows are its own.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                2,
                30,
                160,
                450,
                140
        ).buildContentValues());
        // All three middle leading numbers are 0 here. The box spans x 30 to 390 and y 66 to 126.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                0,
                0,
                0,
                30,
                66,
                360,
                60
        ).buildContentValues());
        // Identical to template seven's position row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                520,
                210,
                240,
                60
        ).buildContentValues());
        // Spans x 30 to 630 and y 390 to 450, below the name box's bottom at 300.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                3,
                0,
                0,
                30,
                390,
                600,
                60
        ).buildContentValues());
        // 模板十
        id = db.insert("template", null, new Template(
                "",
                10,
                4
        ).buildContentValues());
        // Template ten's four rows all have 2 as their second leading number. The name box spans x
        // 40 to 760 and y 135 to 275.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                2,
                0,
                1,
                40,
                135,
                720,
                140
        ).buildContentValues());
        // Spans x 255 to 735 and y 40 to 100.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                2,
                0,
                2,
                255,
                40,
                480,
                60
        ).buildContentValues());
        // Starts at y 280, 5 units below the name box, with the same x 40 and width 720.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                2,
                0,
                1,
                40,
                280,
                720,
                60
        ).buildContentValues());
        // Spans x 30 to 550 and y 390 to 450.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                2,
                0,
                0,
                30,
                390,
                520,
                60
        ).buildContentValues());
        // 模板十一
        id = db.insert("template", null, new Template(
                "",
                11,
                5
        ).buildContentValues());
        // Template eleven's name row passes 3 as its first number, where templates one to ten pass
        // 5. The box spans x 400 to 610 and y 128 to 228.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                3,
                0,
                0,
                2,
                400,
                128,
                210,
                100
        ).buildContentValues());
        // Spans x 100 to 350 and y 210 to 270.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                2,
                0,
                1,
                100,
                210,
                250,
                60
        ).buildContentValues());
        // All four leading numbers are 0, as in both remark rows of this template. The box spans x
        // 640 to 780 and y 160 to 200.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                0,
                0,
                0,
                0,
                640,
                160,
                140,
                40
        ).buildContentValues());
        // Spans x 425 to 775 and y 320 to 360.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                0,
                0,
                0,
                425,
                320,
                350,
                40
        ).buildContentValues());
        // Starts at x 428, 3 units right of the remark box above, and at y 380, 20 units below
        // that box's bottom at 360.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                0,
                0,
                0,
                428,
                380,
                350,
                40
        ).buildContentValues());
        // 模板十二
        id = db.insert("template", null, new Template(
                "",
                12,
                5
        ).buildContentValues());
        // Template twelve's name box spans x 340 to 640 and y 180 to 280.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                3,
                0,
                0,
                2,
                340,
                180,
                300,
                100
        ).buildContentValues());
        // Spans x 126 to 506 and y 8 to 68, the highest box in this template.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                126,
                8,
                380,
                60
        ).buildContentValues());
        // Starts at x 660, 20 units past the name box's right edge at 640, and spans y 210 to 250.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                0,
                0,
                0,
                0,
                660,
                210,
                140,
                40
        ).buildContentValues());
        // Spans x 46 to 396 and y 328 to 368.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                0,
                0,
                0,
                46,
                328,
                350,
                40
        ).buildContentValues());
        // Same x and width as the remark row above, starting at y 390, 22 units below its bottom
        // at 368.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                0,
                0,
                0,
                46,
                390,
                350,
                40
        ).buildContentValues());
        // 模板十三
        id = db.insert("template", null, new Template(
                "",
                13,
                5
        ).buildContentValues());
        // Template thirteen's name box spans x 500 to 780 and y 165 to 265.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                3,
                0,
                0,
                1,
                500,
                165,
                280,
                100
        ).buildContentValues());
        // Spans x 30 to 400 and y 66 to 126.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                30,
                66,
                370,
                60
        ).buildContentValues());
        // Spans x 365 to 505 and y 195 to 235, within the vertical range of the name box.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                0,
                0,
                0,
                2,
                365,
                195,
                140,
                40
        ).buildContentValues());
        // Spans x 450 to 800 and y 305 to 345.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                0,
                0,
                0,
                450,
                305,
                350,
                40
        ).buildContentValues());
        // Same x and width as the row above, 20 units lower at y 365 to 405.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                0,
                0,
                0,
                450,
                365,
                350,
                40
        ).buildContentValues());
        // 模板十四
        id = db.insert("template", null, new Template(
                "",
                14,
                4
        ).buildContentValues());
        // Template fourteen has four rows and, unlike templates one to thirteen, no label_company
        // row. The name box starts at x 0 and spans to 356, at y 50 to 150.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                3,
                3,
                0,
                1,
                0,
                50,
                356,
                100
        ).buildContentValues());
        // Also starts at x 0, spanning to 140 and y 186 to 226.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                0,
                3,
                0,
                2,
                0,
                186,
                140,
                40
        ).buildContentValues());
        // Spans x 36 to 386 and y 320 to 360.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                0,
                0,
                0,
                36,
                320,
                350,
                40
        ).buildContentValues());
        // Starts at y 400, 40 units below the remark box above, with the same x and width.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                0,
                0,
                0,
                36,
                400,
                350,
                40
        ).buildContentValues());
        // 模板十五
        id = db.insert("template", null, new Template(
                "",
                15,
                5
        ).buildContentValues());
        // Template fifteen's name row passes 1 as its first number, smaller than the 5, 3 or 2
        // used by other name rows. The box spans x 16 to 220 and y 304 to 364.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                1,
                3,
                0,
                1,
                16,
                304,
                204,
                60
        ).buildContentValues());
        // Spans x 46 to 756 and y 94 to 174, the widest box in this template.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                2,
                3,
                0,
                1,
                46,
                94,
                710,
                80
        ).buildContentValues());
        // Shares x 16 and width 204 with the name box and starts at y 370, 6 units below its
        // bottom at 364.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                0,
                3,
                0,
                1,
                16,
                370,
                204,
                40
        ).buildContentValues());
        // Spans x 266 to 436 and y 332 to 392.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                3,
                0,
                0,
                266,
                332,
                170,
                60
        ).buildContentValues());
        // Same y band as the remark box to its left. It starts at x 508, 72 units past that box's
        // end at 436, and spans to 778.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                1,
                3,
                0,
                0,
                508,
                332,
                270,
                60
        ).buildContentValues());
        // 模板十六
        id = db.insert("template", null, new Template(
                "",
                16,
                5
        ).buildContentValues());
        // Template sixteen's name box spans x 370 to 750 and y 50 to 130.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                2,
                3,
                0,
                1,
                370,
                50,
                380,
                80
        ).buildContentValues());
        // Starts at x 0 and spans to 290, at y 180 to 260.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                2,
                0,
                0,
                1,
                0,
                180,
                290,
                80
        ).buildContentValues());
        // Shares x 370 and width 380 with the name box, starting at y 134, 4 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                1,
                370,
                134,
                380,
                60
        ).buildContentValues());
        // Spans x 370 to 720 and y 288 to 348.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                3,
                0,
                0,
                370,
                288,
                350,
                60
        ).buildContentValues());
        // 20 units below the row above, at y 368 to 428.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                1,
                3,
                0,
                0,
                370,
                368,
                350,
                60
        ).buildContentValues());
        // 模板十七
        id = db.insert("template", null, new Template(
                "",
                17,
                5
        ).buildContentValues());
        // All five rows of template seventeen have 2 as their fourth leading number, and their
        // right edges fall at 756 or 752. The name box spans x 420 to 756 and y 40 to 120.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                2,
                0,
                0,
                2,
                420,
                40,
                336,
                80
        ).buildContentValues());
        // Spans x 320 to 752 and y 400 to 460, making it the lowest box in this template.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                0,
                0,
                2,
                320,
                400,
                432,
                60
        ).buildContentValues());
        // Spans x 420 to 752 and y 134 to 194.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                0,
                0,
                2,
                420,
                134,
                332,
                60
        ).buildContentValues());
        // Spans x 410 to 752 and y 220 to 260.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                0,
                0,
                2,
                410,
                220,
                342,
                40
        ).buildContentValues());
        // Same x and width as the row above, at y 300 to 340.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                0,
                0,
                2,
                410,
                300,
                342,
                40
        ).buildContentValues());
        // 模板十八
        id = db.insert("template", null, new Template(
                "",
                18,
                4
        ).buildContentValues());
        // Template eighteen's name box spans x 36 to 486 and y 150 to 290. Template nineteen
        // repeats this row and the next two exactly.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                2,
                36,
                150,
                450,
                140
        ).buildContentValues());
        // Spans x 32 to 402 and y 46 to 106.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                32,
                46,
                370,
                60
        ).buildContentValues());
        // Spans x 520 to 770 and y 190 to 250.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                520,
                190,
                250,
                60
        ).buildContentValues());
        // Spans x 30 to 640 and y 360 to 420.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                3,
                0,
                0,
                30,
                360,
                610,
                60
        ).buildContentValues());
        // 模板十九
        id = db.insert("template", null, new Template(
                "",
                19,
                4
        ).buildContentValues());
        // Identical to template eighteen's name row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                5,
                3,
                0,
                2,
                36,
                150,
                450,
                140
        ).buildContentValues());
        // Identical to template eighteen's company row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                32,
                46,
                370,
                60
        ).buildContentValues());
        // Identical to template eighteen's position row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                520,
                190,
                250,
                60
        ).buildContentValues());
        // The only row where templates eighteen and nineteen differ. Here x is 160, y is 380 and
        // the fourth leading number is 2, so the box ends at 160 + 610 = 770, the same right edge
        // as the position box.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                1,
                3,
                0,
                2,
                160,
                380,
                610,
                60
        ).buildContentValues());
        // 模板二十
        id = db.insert("template", null, new Template(
                "",
                20,
                5
        ).buildContentValues());
        // Every row of template twenty has 0 as its second leading number. The name box spans x 54
        // to 434 and y 40 to 140.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                3,
                0,
                0,
                0,
                54,
                40,
                380,
                100
        ).buildContentValues());
        // Spans x 446 to 800 and y 214 to 274, the only box right of x 434.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                0,
                0,
                0,
                446,
                214,
                354,
                60
        ).buildContentValues());
        // Shares x 54 and width 380 with the name box, starting at y 150, 10 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                0,
                0,
                0,
                54,
                150,
                380,
                60
        ).buildContentValues());
        // Spans x 54 to 284 and y 270 to 310.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                0,
                0,
                0,
                54,
                270,
                230,
                40
        ).buildContentValues());
        // 40 units below the row above, at y 350 to 390.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                0,
                0,
                0,
                54,
                350,
                230,
                40
        ).buildContentValues());
        // 模板二十一
        id = db.insert("template", null, new Template(
                "",
                21,
                5
        ).buildContentValues());
        // Template twenty-one's name box spans x 380 to 760 and y 20 to 100.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                2,
                3,
                0,
                0,
                380,
                20,
                380,
                80
        ).buildContentValues());
        // Spans x 20 to 370, ending 10 units before the name box, and shares its top at y 20.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                20,
                20,
                350,
                60
        ).buildContentValues());
        // Same x and width as the name box, starting at y 125, 25 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                380,
                125,
                380,
                60
        ).buildContentValues());
        // Spans x 380 to 610 and y 240 to 280.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                3,
                0,
                0,
                380,
                240,
                230,
                40
        ).buildContentValues());
        // Same x and width as the row above, at y 330 to 370.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                3,
                0,
                0,
                380,
                330,
                230,
                40
        ).buildContentValues());
        // 模板二十二
        id = db.insert("template", null, new Template(
                "",
                22,
                5
        ).buildContentValues());
        // Template twenty-two's name box spans x 210 to 590 and y 160 to 240.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                2,
                3,
                0,
                1,
                210,
                160,
                380,
                80
        ).buildContentValues());
        // Spans x 18 to 498 and y 10 to 70.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                18,
                10,
                480,
                60
        ).buildContentValues());
        // Shares x and width with the name box, starting at y 250, 10 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                1,
                210,
                250,
                380,
                60
        ).buildContentValues());
        // Spans x 520 to 750 and y 345 to 385. Template twenty-three's first remark row repeats
        // these arguments.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                3,
                0,
                2,
                520,
                345,
                230,
                40
        ).buildContentValues());
        // Starts at y 410, 25 units below the remark box above, which it also matches in template
        // twenty-three.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                3,
                0,
                2,
                520,
                410,
                230,
                40
        ).buildContentValues());
        // 模板二十三
        id = db.insert("template", null, new Template(
                "",
                23,
                5
        ).buildContentValues());
        // All five rows of template twenty-three have 2 as their fourth leading number. The name
        // box spans x 350 to 730 and y 130 to 210.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                2,
                3,
                0,
                2,
                350,
                130,
                380,
                80
        ).buildContentValues());
        // Spans x 300 to 780 and y 28 to 88.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                2,
                300,
                28,
                480,
                60
        ).buildContentValues());
        // Starts at x 355, 5 units right of the name box, and at y 220, 10 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                2,
                355,
                220,
                380,
                60
        ).buildContentValues());
        // Identical to template twenty-two's first remark row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                3,
                0,
                2,
                520,
                345,
                230,
                40
        ).buildContentValues());
        // Identical to template twenty-two's second remark row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                3,
                0,
                2,
                520,
                410,
                230,
                40
        ).buildContentValues());
        // 模板二十四
        id = db.insert("template", null, new Template(
                "",
                24,
                5
        ).buildContentValues());
        // Template twenty-four's name box spans x 110 to 490 and y 167 to 247.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_name",
                2,
                3,
                0,
                0,
                110,
                167,
                380,
                80
        ).buildContentValues());
        // Spans x 20 to 374 and y 18 to 78.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_company",
                1,
                3,
                0,
                0,
                20,
                18,
                354,
                60
        ).buildContentValues());
        // Same x and width as the name box, starting at y 254, 7 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_position",
                1,
                3,
                0,
                0,
                110,
                254,
                380,
                60
        ).buildContentValues());
        // Spans x 373 to 603 and y 356 to 396.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark1",
                0,
                3,
                0,
                0,
                373,
                356,
                230,
                40
        ).buildContentValues());
        // Same x and width as the row above, starting at y 418, 22 units below it.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_remark2",
                0,
                3,
                0,
                0,
                373,
                418,
                230,
                40
        ).buildContentValues());
        // 模板二十五
        id = db.insert("template", null, new Template(
                "",
                25,
                8
        ).buildContentValues());
        // Template twenty-five replaces the name, company and position rows with four time and
        // topic pairs numbered _1 to _4, matching the 8 passed to its Template. Every time box
        // spans x 40 to 290 and every topic box x 320 to 770, a 30-unit gap, each 40 high.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_1",
                0,
                3,
                0,
                0,
                40,
                50,
                250,
                40
        ).buildContentValues());
        // Same y 50 as the time box beside it, so each pair shares one row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_1",
                0,
                3,
                0,
                0,
                320,
                50,
                450,
                40
        ).buildContentValues());
        // Rows step down by 100: this pair sits at y 150, leaving 60 units after the first pair's
        // bottom at 90.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_2",
                0,
                3,
                0,
                0,
                40,
                150,
                250,
                40
        ).buildContentValues());
        // Topic box for the second row, at y 150 to 190.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_2",
                0,
                3,
                0,
                0,
                320,
                150,
                450,
                40
        ).buildContentValues());
        // Third pair at y 250.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_3",
                0,
                3,
                0,
                0,
                40,
                250,
                250,
                40
        ).buildContentValues());
        // Topic box for the third row, at y 250 to 290.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_3",
                0,
                3,
                0,
                0,
                320,
                250,
                450,
                40
        ).buildContentValues());
        // Fourth pair at y 350, whose boxes end at 390.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_4",
                0,
                3,
                0,
                0,
                40,
                350,
                250,
                40
        ).buildContentValues());
        // Last row of template twenty-five.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_4",
                0,
                3,
                0,
                0,
                320,
                350,
                450,
                40
        ).buildContentValues());
        // 模板二十六
        id = db.insert("template", null, new Template(
                "",
                26,
                8
        ).buildContentValues());
        // Template twenty-six's eight label rows repeat template twenty-five's argument for
        // argument. The Template rows differ only in their second argument, 25 against 26.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_1",
                0,
                3,
                0,
                0,
                40,
                50,
                250,
                40
        ).buildContentValues());
        // Same values as template twenty-five's first topic row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_1",
                0,
                3,
                0,
                0,
                320,
                50,
                450,
                40
        ).buildContentValues());
        // Same values as template twenty-five's second time row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_2",
                0,
                3,
                0,
                0,
                40,
                150,
                250,
                40
        ).buildContentValues());
        // Same values as template twenty-five's second topic row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_2",
                0,
                3,
                0,
                0,
                320,
                150,
                450,
                40
        ).buildContentValues());
        // Same values as template twenty-five's third time row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_3",
                0,
                3,
                0,
                0,
                40,
                250,
                250,
                40
        ).buildContentValues());
        // Same values as template twenty-five's third topic row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_3",
                0,
                3,
                0,
                0,
                320,
                250,
                450,
                40
        ).buildContentValues());
        // Same values as template twenty-five's fourth time row.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_time_4",
                0,
                3,
                0,
                0,
                40,
                350,
                250,
                40
        ).buildContentValues());
        // Final seed insert. After it the method returns and onCreate goes on to its onUpgrade
        // call.
        db.insert("template_label", null, new TemplateLabel(
                id,
                "label_meeting_topic_4",
                0,
                3,
                0,
                0,
                320,
                350,
                450,
                40
        ).buildContentValues());
    }
}
