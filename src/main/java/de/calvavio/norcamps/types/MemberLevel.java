package de.calvavio.norcamps.types;

/**
 * Member levels stored under "member_level". 0 = no level (stored when the login answer has
 * none); MEMBER and above count as member.
 */
public class MemberLevel {

    public static final int MEMBER = 1;
}
