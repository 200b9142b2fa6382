package unnamed;

/**
 * 학교 공통 비콘(출입 장비) 한 건. getInfo.do 응답의 m_beacon 항목에서 만들어지고
 * UniversityStore에 목록으로 저장된다.
 */
public class University {

    /** 비콘 MAC 주소 (mac_address) */
    public String macAddress;

    /** 비콘 코드 / 로컬 이름 (local_address) */
    public String localAddress;

    /** 장비 종류: D 단말, B 비콘, S, P (ap_type) */
    public String apType;
}
