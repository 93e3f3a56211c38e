package it.lanvilia.pa.digitalsignature.ds.ta;

public interface ITaFinder {

    /**
     * return a number that integer between 0 and 3 by two booleans:
     *
     * <ul>
     * <li> Exist and not Expire = 0</li>
     * <li> Exist and  Expire = 1</li>
     * <li> Not Exist and not Compromise = 2</li>
     * <li> Not Exist and Compromise = 3</li>
     * </ul>
     *
     * @param nameTa
     * @return a number that integer between 0 and 3
     * @throws Throwable
     */
    public int isTaExist(String nameTa) throws Throwable;
}
