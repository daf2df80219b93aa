/*
 * Lays out one month as a grid of 35 or 42 day cells for a punch-card calendar and styles each
 * cell from a list of PlanDay records. A constructor folds the month and year offsets into a real
 * month. updateMonth then asks CalendarHelper for the month's length and its leading blank count,
 * and fillDays writes a "day.lunar" label for every cell while noting today's cell, whether the
 * month is today's, and in mode 3 the end cell. getView reads those labels and indexes
 * punchRecords by day of month minus one, so a non-empty list needs an entry for each day of the
 * shown month.
 */
package com.we.cjwords.recitewords.punchcard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.common.bean.PlanDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {

    private boolean leapYear = false; // 是否为闰年
    private int daysInMonth = 0; // 某月的天数
    private int firstDayOffset = 0; // 某月第一天为星期几
    private int prevMonthDays = 0; // 上一个月的总天数
    /**
     * Each entry has the form "dayNumber.lunarText"; updateMonth replaces the array with one of 35
     * or 42 cells.
     */
    private String[] dayLabels = new String[42]; // 这里按最多日期来设置
    private CalendarHelper calendarHelper = null;
    private LunarCalendar lunarCalendar = null;
    private Resources resources = null;
    private Drawable dayBackground = null;
    private String yearText = "";
    private String monthText = "";
    private String dayText = "";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
    /**
     * Grid index of today's cell; it stays -1 until fillDays finds today's date among the shown
     * month's days.
     */
    private int todayIndex = -1;
    private Context context;
    private int[] highlightDays = null;
    private String yearValue = "";
    private String monthValue = "";
    private String ganZhi = "";
    private String lunarMonth = "";
    private String festival = "";
    private String today = "";
    private String todayYear = "";
    private String todayMonth = "";
    private String todayDay = "";
    /**
     * When non-empty, it is indexed by grid position minus firstDayOffset, so entry 0 is the first
     * of the month.
     */
    private List<PlanDay> punchRecords = new ArrayList();
    /**
     * Set by fillDays when the shown year or month differs from today's; getView then fills status
     * 0 and 1 days whatever their place against today.
     */
    private boolean isOtherMonth;
    /**
     * Sized with dayLabels; only the leading previous-month cells get a value ("0").
     */
    private String[] dayTags;
    /**
     * The large default keeps "position <= endDayIndex" true for every cell unless mode 3 finds a
     * record marked as the end.
     */
    private int endDayIndex = 1000000;
    /**
     * Only the value 3 is checked, in fillDays; the list-taking constructor leaves it at 0.
     */
    private int mode;

    /**
     * 构造函数
     */
    public CalendarAdapter(Context context, Resources resources, int mode, int monthOffset, int yearOffset, int year, int month, int day) {
        // Chains to the no-arg constructor so today's year, month and day strings are ready before
        // fillDays compares against them.
        this();
        this.context = context;
        // Clears the adapter's own new list, so this constructor shows no status styling and never
        // sets endDayIndex.
        punchRecords.clear();
        calendarHelper = new CalendarHelper();
        lunarCalendar = new LunarCalendar();
        this.resources = resources;
        this.mode = mode;

        int stepYear = year + yearOffset;
        int stepMonth = month + monthOffset;
        // Folds month + monthOffset into 1..12 and carries whole years into year + yearOffset. E.g.
        // month 11 with offset 3 gives 14, which is February of year+1. Month 12 with offset 0
        // gives December of year.
        if (stepMonth > 0) {
            if (stepMonth % 12 == 0) {
                stepYear += stepMonth / 12 - 1;
                stepMonth = 12;
            } else {
                stepYear += stepMonth / 12;
                stepMonth = stepMonth % 12;
            }
        } else {
            // For zero or negative sums, Java's truncating division and remainder give the earlier
            // year and a month in 1..12. For example, month 1 with offset -3 gives -2, so the year
            // drops by 1 and the month becomes -2 + 12 = 10, October. A sum of 0 gives December of
            // the year before.
            stepYear += -1 + (stepMonth / 12);
            stepMonth = (stepMonth % 12) + 12;
            if (stepMonth % 12 == 0) {
            }
        }

        yearText = String.valueOf(stepYear);
        monthText = String.valueOf(stepMonth);
        dayText = String.valueOf(day);
        updateMonth(Integer.parseInt(yearText), Integer.parseInt(monthText));
    }

    /**
     * Same month folding as the other constructor, but it keeps the caller's list itself rather
     * than a copy, and mode stays 0.
     */
    public CalendarAdapter(Context context, Resources resources, int monthOffset, int yearOffset, int year, int month, int day, List<PlanDay> list) {
        this();
        this.context = context;
        calendarHelper = new CalendarHelper();
        lunarCalendar = new LunarCalendar();
        this.resources = resources;
        this.punchRecords = list;
        int stepYear = year + yearOffset;
        int stepMonth = month + monthOffset;
        if (stepMonth > 0) {
            if (stepMonth % 12 == 0) {
                stepYear += stepMonth / 12 - 1;
                stepMonth = 12;
            } else {
                stepYear += stepMonth / 12;
                stepMonth = stepMonth % 12;
            }
        } else {
            stepYear += -1 + (stepMonth / 12);
            stepMonth = (stepMonth % 12) + 12;
            if (stepMonth % 12 == 0) {
            }
        }
        yearText = String.valueOf(stepYear);
        monthText = String.valueOf(stepMonth);
        dayText = String.valueOf(day);

        updateMonth(Integer.parseInt(yearText), Integer.parseInt(monthText));
    }

    public CalendarAdapter() {
        // The "yyyy-M-d" pattern leaves single-digit months and days unpadded, so the split parts
        // compare equal to String.valueOf(month) and the day strings in fillDays.
        today = dateFormat.format(new Date());
        todayYear = today.split("-")[0];
        todayMonth = today.split("-")[1];
        todayDay = today.split("-")[2];

    }

    @Override
    public int getCount() {
        // Either 35 or 42, depending on how many rows updateMonth found the month needs.
        return dayLabels.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is just the position; callers read cell text through getDayLabel.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, null);
        }
        TextView day_tv = (TextView) convertView.findViewById(R.id.tvtext);
        TextView today_tv = (TextView) convertView.findViewById(R.id.current_day);
        TextView jiao_tv = (TextView) convertView.findViewById(R.id.img_jiao);
        TextView point_tv = (TextView) convertView.findViewById(R.id.tv_point);
        TextView start_tv = (TextView) convertView.findViewById(R.id.tv_start);
        LinearLayout point_bg = (LinearLayout) convertView.findViewById(R.id.ll_point_bg);
        // The label is split at its first dot: the part before it is the day number and the part
        // after it is the lunar text.
        String day = dayLabels[position].split("\\.")[0];
        String lunar = dayLabels[position].split("\\.")[1];

        // 获取日历中的数字
        if (position < daysInMonth + firstDayOffset && (position >= firstDayOffset)) {
            String dayStr = "";
            // Pads single-digit days to two characters, so 7 is shown as "07".
            if (Integer.parseInt(day) < 10){
                dayStr = "0" + day;
            }else {
                dayStr = day;
            }
            day_tv.setText(dayStr);

            // 今天之后且不晚于结束日
            if (position > todayIndex && position <= endDayIndex) {
                // Days still to come with status 0, 1 or 3 get the ring and status 2 a transparent
                // background. Any other status keeps whatever background the reused view already
                // had.
                if (punchRecords.size() > 0) {
                    // position - firstDayOffset is the day of month minus one; for example, an
                    // offset of 3 makes position 3 the first record.
                    int status = punchRecords.get(position - firstDayOffset).getStatus();
                    if (status == 0 || status == 1 || status == 3) {
                        dayBackground = resources.getDrawable(R.drawable.shape_quan);
                        day_tv.setBackgroundDrawable(dayBackground);
                        day_tv.setTextColor(Color.parseColor("#616161"));
                    } else if (status == 2) {
                        dayBackground = resources.getDrawable(R.drawable.transparent);
                        day_tv.setBackgroundDrawable(dayBackground);
                        //设置字体颜色
                        day_tv.setTextColor(Color.parseColor("#616161"));
                    }
                }
            } else if (punchRecords.size() > 0) {
                // 设置背景
                if (punchRecords.get(position - firstDayOffset).getStatus() == 0) {
                    // Today and earlier days, or days after a mode 3 end: status 0 is filled
                    // whatever the day, and status 1 gets the yellow fill except on today's cell.
                    dayBackground = resources.getDrawable(R.drawable.shape_circle_card);
                    day_tv.setBackgroundDrawable(dayBackground);
                    day_tv.setTextColor(Color.WHITE);
                } else if (punchRecords.get(position - firstDayOffset).getStatus() == 1 && todayIndex != position) {
                    dayBackground = resources.getDrawable(R.drawable.shape_circle_card_yellow);
                    day_tv.setBackgroundDrawable(dayBackground);
                    day_tv.setTextColor(Color.WHITE);
                } else if (todayIndex == position){
                    // Today's cell reaches here only when its status is not 0: status 2 shows as
                    // transparent, while any other status, 1 included, gets the ring.
                    if (punchRecords.get(position - firstDayOffset).getStatus() == 2) {
                        dayBackground = resources.getDrawable(R.drawable.transparent);
                        day_tv.setBackgroundDrawable(dayBackground);
                        day_tv.setTextColor(Color.parseColor("#616161"));
                    } else {
                        dayBackground = resources.getDrawable(R.drawable.shape_quan);
                        day_tv.setBackgroundDrawable(dayBackground);
                        day_tv.setTextColor(Color.parseColor("#616161"));
                    }
                }else if (punchRecords.get(position - firstDayOffset).getStatus() == 2) {
                    dayBackground = resources.getDrawable(R.drawable.transparent);
                    day_tv.setBackgroundDrawable(dayBackground);
                    //设置字体颜色
                    day_tv.setTextColor(Color.parseColor("#616161"));
                }
            }

            /* 显示开始、结束圆点 */
            if (punchRecords.size() > 0){
                // A record marked both start and end shows as a start. Today's cell skips this
                // block, so its marker keeps the visibility of the reused view.
                boolean isStart = punchRecords.get(position - firstDayOffset).isStart();
                boolean isEnd = punchRecords.get(position - firstDayOffset).isEnd();
                if (todayIndex != position){
                    if (isStart){
                        point_bg.setVisibility(View.VISIBLE);
                        point_tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_circle_card));
                        start_tv.setText("开始");
                    } else if (isEnd){
                        point_bg.setVisibility(View.VISIBLE);
                        point_tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_circle_card_d45bf8));
                        start_tv.setText("结束");
                    } else {
                        point_bg.setVisibility(View.INVISIBLE);
                    }
                }
            }


            // Set when the shown month differs from today's. Statuses 1 and 0 are then
            // filled whatever their place against today, replacing the ring given to later days
            // above.
            if (isOtherMonth) {
                if (punchRecords.size() > 0) {
                    if (punchRecords.get(position - firstDayOffset).getStatus() == 1) {
                        dayBackground = resources.getDrawable(R.drawable.shape_circle_card_yellow);
                        day_tv.setBackgroundDrawable(dayBackground);
                        day_tv.setTextColor(Color.WHITE);
                    } else if (punchRecords.get(position - firstDayOffset).getStatus() == 0) {
                        dayBackground = resources.getDrawable(R.drawable.shape_circle_card);
                        day_tv.setBackgroundDrawable(dayBackground);
                        day_tv.setTextColor(Color.WHITE);
                    }

                }
            }

        } else {
            // Cells from the previous and next month show no number.
            day_tv.setText("");
        }
        if (highlightDays != null && highlightDays.length > 0) {
            for (int i = 0; i < highlightDays.length; i++) {
                if (highlightDays[i] == position) {
                }
            }
        }

        // Because todayIndex is a grid index, the marker only appears when fillDays matched today
        // in the shown month.
        if (todayIndex == position) {
            today_tv.setVisibility(View.VISIBLE);
        }else {
            today_tv.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 更新月数据
     */
    public void updateMonth(int year, int month) {
        // Month length, leading blanks and the previous month's length together fix which grid
        // index holds each day.
        leapYear = calendarHelper.isLeapYear(year);
        daysInMonth = calendarHelper.getDaysInMonth(leapYear, month);
        firstDayOffset = calendarHelper.getFirstDayOffset(year, month);
        // It reuses this year's leap flag, which is right for March because February is in the
        // same year. For January, month - 1 is 0, which falls through getDaysInMonth's default and
        // returns the 31 the helper stored on the line above, giving December's length.
        prevMonthDays = calendarHelper.getDaysInMonth(leapYear, month - 1);
        Log.d("DAY", leapYear + " ======  " + daysInMonth + "  ============  " + firstDayOffset + "  =========   " + prevMonthDays);
        // More than 35 cells of blanks plus days needs a sixth row. For example, a 31-day month
        // whose first day has offset 6 needs 37 cells, so it gets 42.
        if ((firstDayOffset + daysInMonth) > 35) {
            dayLabels = new String[42];
            dayTags = new String[42];
        } else {
            dayLabels = new String[35];
            dayTags = new String[35];
        }
        fillDays(year, month);
    }

    /**
     * 填充日期
     */
    private void fillDays(int year, int month) {

        // Trailing cells take the next month's days counting up from 1.
        int nextMonthDay = 1;
        for (int i = 0; i < dayLabels.length; i++)
        {
            if (i < firstDayOffset) {
                // Leading cells count back to the previous month's last day. For example, with
                // prevMonthDays 30 and offset 3, cells 0 to 2 show 28, 29 and 30.
                dayLabels[i] = (prevMonthDays - firstDayOffset + 1 + i) + "." + lunarCalendar.getLunarDate(year, month - 1, (prevMonthDays - firstDayOffset + 1 + i), false);
                // 上一个月
                dayTags[i] = "0";
            } else if (i < daysInMonth + firstDayOffset) {
                String day = String.valueOf(i - firstDayOffset + 1);
                String lunarDay = lunarCalendar.getLunarDate(year, month, (i - firstDayOffset + 1), false);
                dayLabels[i] = (i - (firstDayOffset) + 1) + "." + lunarDay;
                //系统当前时间
                if (todayYear.equals(String.valueOf(year)) && todayMonth.equals(String.valueOf(month)) && todayDay.equals(day)) {
                    // A string match on year, month and day marks the grid index of today's cell.
                    todayIndex = i;
                }
                // Compares the year and month. The flag is only ever set to true.
                if (!todayMonth.equals(String.valueOf(month)) || !todayYear.equals(String.valueOf(year))) {
                    isOtherMonth = true;
                }

                // In mode 3, the cell whose record is marked as the end becomes endDayIndex, and
                // the last such cell wins. Cells after it fall into the past-day styling in
                // getView.
                if (mode == 3 && punchRecords.size() > 0 && punchRecords.get(i - firstDayOffset).isEnd()) {
                    endDayIndex = i;
                }
                setYearValue(String.valueOf(year));
                setMonthValue(String.valueOf(month));
                setGanZhi(lunarCalendar.getGanZhi(year));
                setLunarMonth(lunarCalendar.lunarMonth == 0 ? "" : String.valueOf(lunarCalendar.lunarMonth));
                setFestival(lunarCalendar.getFestival(year));

            } else // 下个月
            {
                // Trailing cells look up the lunar text for month + 1 in the same year.
                String lunarDay = lunarCalendar.getLunarDate(year, month + 1, nextMonthDay, false);
                dayLabels[i] = nextMonthDay + "." + lunarDay;
                nextMonthDay++;
            }
        }

        String dayNumbers = "";
        // Joins all labels with colons for the debug log line below.
        for (int i = 0; i < dayLabels.length; i++) {
            dayNumbers += (dayLabels[i] + ":");
        }

        Log.d("DAYNUMBER", dayNumbers);

    }

    /**
     * 获取日历中的文字
     */
    public String getDayLabel(int position) {
        return dayLabels[position];
    }


    /**
     * 获得日历中文字的起始位置
     */
    public int getDayStartIndex() {
        // Shifts by seven cells, one full row, from the adapter's own positions. For example, an
        // offset of 3 gives 10.
        return firstDayOffset + 7;
    }


    /**
     * 获取日历中文字的结束位置
     */
    public int getDayEndIndex() {
        // The last day of the month on the same seven-cell shift. For example, offset 3 with 30
        // days gives 39.
        return firstDayOffset + daysInMonth + 7 - 1;
    }

    public String getYearValue() {
        return yearValue;
    }

    public void setYearValue(String yearValue) {
        this.yearValue = yearValue;
    }

    public String getMonthValue() {
        return monthValue;
    }

    public void setMonthValue(String monthValue) {
        this.monthValue = monthValue;
    }

    public void setGanZhi(String ganZhi) {
        this.ganZhi = ganZhi;
    }

    public void setLunarMonth(String lunarMonth) {
        this.lunarMonth = lunarMonth;
    }

    public void setFestival(String festival) {
        this.festival = festival;
    }

}
