/*
 * A plain mutable holder for five fluid figures: a first volume and rate, a next volume and rate,
 * and a total volume. Callers set and read them through accessors. Nothing here computes or checks
 * the figures, so keeping the total consistent with the parts is up to whoever fills the object.
 * It has no JSON or parcel mapping.
 */
package com.cyletix.vula.model.specialisations;

public class BurnsSummary {
    /**
     * By their names, volumes are in litres and rates in millilitres per hour; the class converts
     * nothing between them.
     */
    private double firstLitres;
    private double firstMillilitresPerHour;
    private double nextLitres;
    private double nextMillilitresPerHour;
    private double totalLitres;

    /**
     * Every figure starts at 0.0 until a setter is called.
     */
    public BurnsSummary() {

    }

    public double getFirstLitres() {
        return firstLitres;
    }

    public double getFirstMillilitresPerHour() {
        return firstMillilitresPerHour;
    }

    public double getNextLitres() {
        return nextLitres;
    }

    public double getNextMillilitresPerHour() {
        return nextMillilitresPerHour;
    }

    public double getTotalLitres() {
        return totalLitres;
    }

    public void setFirstLitres(double firstLitres) {
        this.firstLitres = firstLitres;
    }

    public void setFirstMillilitresPerHour(double firstMillilitresPerHour) {
        this.firstMillilitresPerHour = firstMillilitresPerHour;
    }

    public void setNextLitres(double nextLitres) {
        this.nextLitres = nextLitres;
    }

    public void setNextMillilitresPerHour(double nextMillilitresPerHour) {
        this.nextMillilitresPerHour = nextMillilitresPerHour;
    }

    public void setTotalLitres(double totalLitres) {
        this.totalLitres = totalLitres;
    }
}
