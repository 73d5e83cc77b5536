/*
 * Mutable holder of int settings, each with a plain getter and setter and no checks or ranges
 * enforced. Defaults differ by field: repeat and flag start at 1, and music, the four led fields
 * and v start at 255. Every other field, including the timing group, starts at 0. Callers that
 * build a job and set only some fields get these defaults for the rest.
 */
package cn.com.telnetor.entity;

public class DeviceJob {

    private int id = 0;
    private int hour = 0;
    private int minute = 0;
    private int repeat = 1;
    /**
     * Music, the four led fields and v share the default 255, unlike the 0 of the other numeric
     * fields.
     */
    private int music = 255;
    private int ledr = 255;
    private int ledg = 255;
    private int ledb = 255;
    private int ledm = 255;
    private int flag = 1;
    private int v = 255;
    private int opt = 0;
    private int index = 0;
    private int opttime = 0;
    /**
     * The timing fields form a separate group from hour and minute. Their setters do not touch the
     * fields above, and the fields above do not touch them.
     */
    private int timingId = 0;
    private int timingV = 0;
    private int timingday = 0;
    private int timinghour = 0;
    private int timingmiunte = 0;
    private int timingsecond = 0;
    private int timingopttime = 0;
    private int timingflag = 0;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getHour() {
        return hour;
    }
    public void setHour(int hour) {
        this.hour = hour;
    }
    public int getMinute() {
        return minute;
    }
    public void setMinute(int minute) {
        this.minute = minute;
    }
    public int getRepeat() {
        return repeat;
    }
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
    public int getMusic() {
        return music;
    }
    public void setMusic(int music) { this.music = music; }
    public int getLedr() {
        return ledr;
    }
    public void setLedr(int ledr) {
        this.ledr = ledr;
    }
    public int getLedg() {
        return ledg;
    }
    public void setLedg(int ledg) {
        this.ledg = ledg;
    }
    public int getLedb() {
        return ledb;
    }
    public void setLedb(int ledb) {
        this.ledb = ledb;
    }
    public int getLedm() {
        return ledm;
    }
    public void setLedm(int ledm) {
        this.ledm = ledm;
    }
    public int getFlag() {
        return flag;
    }
    public void setFlag(int flag) {
        this.flag = flag;
    }
    public int getV() {
        return v;
    }

    public void setV(int v) {
        this.v = v;
    }

    public void setIndex(int index){
        this.index=index;
    }
    /**
     * The field is an int and is autoboxed on return, so this never returns null, unlike the other
     * getters, which return primitive int.
     */
    public Integer getIndex(){
        return index;
    }

    public int getOpt() {
        return opt;
    }
    public int getOpttime() {
        return opttime;
    }
    public void setOpttime(int opttime) {
        this.opttime = opttime;
    }
    public void setOpt(int opt) {
        this.opt = opt;
    }
    public int getTimingId() {
        return timingId;
    }
    public void setTimingId(int timingId) {
        this.timingId = timingId;
    }
    public int getTimingV() {
        return timingV;
    }
    /**
     * The parameter named v writes timingV only; the separate field v and getV() are left
     * unchanged.
     */
    public void setTimingV(int v) {
        this.timingV = v;
    }
    public int getTimingday() {
        return timingday;
    }
    public void setTimingday(int timingday) {
        this.timingday = timingday;
    }
    public int getTiminghour() {
        return timinghour;
    }
    public void setTiminghour(int timinghour) {
        this.timinghour = timinghour;
    }
    public int getTimingmiunte() {
        return timingmiunte;
    }
    public void setTimingmiunte(int timingmiunte) {
        this.timingmiunte = timingmiunte;
    }
    public int getTimingsecond() {
        return timingsecond;
    }
    public void setTimingsecond(int timingsecond) {
        this.timingsecond = timingsecond;
    }
    public int getTimingopttime() {
        return timingopttime;
    }
    public void setTimingopttime(int timingopttime) {
        this.timingopttime = timingopttime;
    }
    public int getTimingflag() {
        return timingflag;
    }
    public void setTimingflag(int timingflag) {
        this.timingflag = timingflag;
    }
}
