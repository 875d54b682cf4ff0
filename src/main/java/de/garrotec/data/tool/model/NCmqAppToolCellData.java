/*
 * Holds one cell observation for the data type "cell": slot, technology, operator codes,
 * identifiers and radio measurements. The primitive setters turn a sentinel into null, so null
 * means no value. Short fields use Short.MIN_VALUE and int fields use Integer.MIN_VALUE. The cell
 * id treats both extremes of long as missing. setSlot and the string and boolean setters store
 * their input unchanged.
 */
package de.garrotec.data.tool.model;

@SuppressWarnings("unused")
public class NCmqAppToolCellData extends NCmqAppToolData {
	public Short slot;
	public String techn;
	public String type;
	public String overrideType;
	public String carrier;
	public String mcc;
	public String mnc;
	public Short lvl;
	public Short qual;
	public Long cid;
	public Integer arfcn;
	public Integer tac;
	public Short gsmBer;
	public Short wcdmaPsc;
	public Short ltePci;
	public Short rssnr;
	public Short cqi;
	public Short lteTa;
	public Short lteBw;
	public Short nrSinr;
	public Short nrSSrsrp;
	public Short nrSSrsrq;
	public String bandwidths;

	/**
	 * Plain flag that defaults to false until setDefaultSlot is called.
	 */
	public boolean defaultSlot;

	public NCmqAppToolCellData() {
		super("cell");
	}

	public Short getSlot() {
		return slot;
	}

	/**
	 * Unlike the other numeric setters, there is no sentinel check. Short.MIN_VALUE is stored as a
	 * real slot value.
	 */
	public void setSlot(short slot) {
		this.slot = slot;
	}

	public String getTechn() {
		return techn;
	}

	public void setTechn(String techn) {
		this.techn = techn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOverrideType() {
		return overrideType;
	}

	public void setOverrideType(String overrideType) {
		this.overrideType = overrideType;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public Short getLvl() {
		return lvl;
	}

	/**
	 * -32768 becomes null. Any other value, for example -95, is boxed and kept.
	 */
	public void setLvl(short lvl) {
		this.lvl = (lvl == Short.MIN_VALUE) ? null : lvl;
	}

	public Short getQual() {
		return qual;
	}

	public void setQual(short qual) {
		this.qual = (qual == Short.MIN_VALUE) ? null : qual;
	}

	public Long getCid() {
		return cid;
	}

	/**
	 * Both Long.MIN_VALUE and Long.MAX_VALUE are treated as absent. Every other id is kept, for
	 * example 12345678.
	 */
	public void setCid(long cid) {
		this.cid = (cid == Long.MIN_VALUE || cid == Long.MAX_VALUE) ? null : cid;
	}

	public Integer getArfcn() {
		return arfcn;
	}

	/**
	 * Integer.MIN_VALUE marks a missing channel number. The same rule applies to tac below.
	 */
	public void setArfcn(int arfcn) {
		this.arfcn = (arfcn == Integer.MIN_VALUE) ? null : arfcn;
	}

	public Integer getTac() {
		return tac;
	}

	public void setTac(int tac) {
		this.tac = (tac == Integer.MIN_VALUE) ? null : tac;
	}

	public Short getGsmBer() {
		return gsmBer;
	}

	public void setGsmBer(short gsmBer) {
		this.gsmBer = (gsmBer == Short.MIN_VALUE) ? null : gsmBer;
	}

	public Short getWcdmaPsc() {
		return wcdmaPsc;
	}

	public void setWcdmaPsc(short wcdmaPsc) {
		this.wcdmaPsc = (wcdmaPsc == Short.MIN_VALUE) ? null : wcdmaPsc;
	}

	public Short getLtePci() {
		return ltePci;
	}

	public void setLtePci(short ltePci) {
		// Each short-valued radio field from here on follows the same rule: Short.MIN_VALUE is
		// stored as null.
		this.ltePci = (ltePci == Short.MIN_VALUE) ? null : ltePci;
	}

	public Short getRssnr() {
		return rssnr;
	}

	public void setRssnr(short rssnr) {
		this.rssnr = (rssnr == Short.MIN_VALUE) ? null : rssnr;
	}

	public Short getCqi() {
		return cqi;
	}

	public void setCqi(short cqi) {
		this.cqi = (cqi == Short.MIN_VALUE) ? null : cqi;
	}

	public Short getLteTa() {
		return lteTa;
	}

	public void setLteTa(short lteTa) {
		this.lteTa = (lteTa == Short.MIN_VALUE) ? null : lteTa;
	}

	public Short getLteBw() {
		return lteBw;
	}

	public void setLteBw(short lteBw) {
		this.lteBw = (lteBw == Short.MIN_VALUE) ? null : lteBw;
	}

	public Short getNrSinr() {
		return nrSinr;
	}

	public void setNrSinr(short nrSinr) {
		this.nrSinr = (nrSinr == Short.MIN_VALUE) ? null : nrSinr;
	}

	public Short getNrSSrsrp() {
		return nrSSrsrp;
	}

	public void setNrSSrsrp(short nrSSrsrp) {
		this.nrSSrsrp = (nrSSrsrp == Short.MIN_VALUE) ? null : nrSSrsrp;
	}

	public Short getNrSSrsrq() {
		return nrSSrsrq;
	}

	public void setNrSSrsrq(short nrSSrsrq) {
		this.nrSSrsrq = (nrSSrsrq == Short.MIN_VALUE) ? null : nrSSrsrq;
	}

	public String getBandwidths() {
		return bandwidths;
	}

	public void setBandwidths(String bandwidths) {
		this.bandwidths = bandwidths;
	}

	public boolean isDefaultSlot() {
		return defaultSlot;
	}

	public void setDefaultSlot(boolean defaultSlot) {
		this.defaultSlot = defaultSlot;
	}
}
