// Stand-in for a secure session SPI of the grid kernel: a token is the time it was issued plus an HMAC-SHA256 of
// the subject and that time under the node's secret key, so it is valid only for the subject it was issued to,
// on the node (or nodes sharing the configured key) that issued it, until it expires.
package org.renvano.grid.spi.securesession.signed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.renvano.grid.GridException;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.securesession.GridSecureSessionSpi;

/**
 * Secure session SPI with signed tokens.
 */
public class GridSignedSecureSessionSpi implements GridSecureSessionSpi {
    /** */
    private static final String ALG = "HmacSHA256";

    /** Secret key; random for each start when none is configured. */
    private String secretKey;

    /** Token lifetime in milliseconds. */
    private long ttl = 60 * 60 * 1000;

    /** */
    private SecretKeySpec key;

    /**
     * @param secretKey Secret key shared by the nodes that accept each other's tokens.
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * @param ttl Token lifetime in milliseconds.
     */
    public void setSessionTtl(long ttl) {
        this.ttl = ttl;
    }

    /** {@inheritDoc} */
    @Override public String getName() {
        return getClass().getSimpleName();
    }

    /** {@inheritDoc} */
    @Override public void spiStart(String gridName) {
        byte[] bytes;

        if (secretKey != null)
            bytes = secretKey.getBytes(StandardCharsets.UTF_8);
        else
            new SecureRandom().nextBytes(bytes = new byte[32]);

        key = new SecretKeySpec(bytes, ALG);
    }

    /** {@inheritDoc} */
    @Override public void spiStop() {
        key = null;
    }

    /** {@inheritDoc} */
    @Override public boolean supported(GridSecuritySubjectType subjType) {
        return true;
    }

    /** {@inheritDoc} */
    @Override public byte[] validate(GridSecuritySubjectType subjType, byte[] subjId, byte[] tok, Object params)
        throws GridException {
        long now = System.currentTimeMillis();

        if (tok != null) {
            if (tok.length <= 8)
                return null;

            long issued = ByteBuffer.wrap(tok).getLong();

            if (now - issued > ttl || !MessageDigest.isEqual(tok, token(subjType, subjId, issued)))
                return null;
        }

        return token(subjType, subjId, now);
    }

    /**
     * @param subjType Subject type.
     * @param subjId Subject ID.
     * @param issued Issue time.
     * @return Token.
     * @throws GridException If the MAC is not available.
     */
    private byte[] token(GridSecuritySubjectType subjType, byte[] subjId, long issued) throws GridException {
        if (key == null)
            throw new GridException("Secure session SPI is not started.");

        try {
            Mac mac = Mac.getInstance(ALG);

            mac.init(key);

            mac.update((byte)subjType.ordinal());
            mac.update(subjId);
            mac.update(ByteBuffer.allocate(8).putLong(issued).array());

            return ByteBuffer.allocate(8 + mac.getMacLength()).putLong(issued).put(mac.doFinal()).array();
        }
        catch (GeneralSecurityException e) {
            throw new GridException("Failed to sign secure session token.", e);
        }
    }
}
