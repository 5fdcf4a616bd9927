// Stand-in for the phone's Android Keystore: a plain JCA provider named "AndroidKeyStore" that keeps
// software EC key pairs in memory, each with a self-signed certificate. It has only what the app's
// device key calls (KeyPairGenerator "EC" with a KeyGenParameterSpec, KeyStore, KeyFactory giving a
// KeyInfo). Installed by the tests and by the program's start on this machine, never by the app code.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    internal class Entry(val key: PrivateKey, val chain: Array<Certificate>)

    /** The keys, by alias; shared by every KeyStore instance, as on a phone. */
    internal val entries = ConcurrentHashMap<String, Entry>()

    /** Registers the provider (again if another class loader registered an older copy). */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing != null && existing.javaClass == StandInProvider::class.java) return
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    class StandInProvider : Provider(NAME, "1.0", "stand-in for the Android Keystore") {
        init {
            put("KeyStore.$NAME", StandInKeyStore::class.java.name)
            put("KeyPairGenerator.EC", StandInKeyPairGenerator::class.java.name)
            put("KeyFactory.EC", StandInKeyFactory::class.java.name)
        }
    }

    class StandInKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is needed")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("not a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val curve = (s.algorithmParameterSpec as? ECGenParameterSpec) ?: ECGenParameterSpec("secp256r1")
            val kpg = KeyPairGenerator.getInstance("EC", software("KeyPairGenerator", "EC"))
            kpg.initialize(curve)
            val pair = kpg.generateKeyPair()
            // The private key handed back and stored is a plain software key whose bytes can be
            // read. The real Android Keystore returns a key whose material stays inside the
            // keystore and whose encoding is null.
            entries[s.keystoreAlias] = Entry(pair.private, arrayOf(selfSigned(s.keystoreAlias, pair)))
            return pair
        }
    }

    class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        /**
         * This gives the time of the call, not when the key was made. The real keystore returns
         * the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) {
            entries[alias] = Entry(key as PrivateKey, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>) =
            throw UnsupportedOperationException()
        /**
         * Certificate-only entries are refused here, while the real keystore stores a trusted
         * certificate under an alias.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain.firstOrNull() == cert }?.key
    }

    /** Gives a [KeyInfo] for a stored key: a software key, outside secure hardware. */
    class StandInKeyFactory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            if (!KeyInfo::class.java.isAssignableFrom(keySpec)) throw java.security.spec.InvalidKeySpecException("only KeyInfo")
            val alias = entries.entries.firstOrNull { it.value.key == key }?.key
                ?: throw java.security.spec.InvalidKeySpecException("not a stored key")
            // KeyInfo's constructor is hidden in the SDK: fill it by type (alias, then defaults).
            val ctor = KeyInfo::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
            // All the other KeyInfo fields come out false, zero, empty or null, so key size,
            // purposes and hardware flags read as unset. The real keystore reports the key's
            // actual properties.
            val args = ctor.parameterTypes.mapIndexed { i, t ->
                when {
                    i == 0 -> alias
                    t == Boolean::class.javaPrimitiveType -> false
                    t == Int::class.javaPrimitiveType -> 0
                    t.isArray -> java.lang.reflect.Array.newInstance(t.componentType, 0)
                    else -> null
                }
            }
            @Suppress("UNCHECKED_CAST")
            return ctor.newInstance(*args.toTypedArray()) as T
        }
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()
    }

    /** The first other provider of [type] [algorithm]: the keys themselves are plain software keys. */
    private fun software(type: String, algorithm: String): Provider =
        Security.getProviders().first { it.name != NAME && it.getService(type, algorithm) != null }

    /**
     * The certificate's issuer and subject are CN=alias, with a time-based serial and one-year
     * validity. The spec's certificate subject, serial number and dates are ignored, whereas the
     * real keystore puts them in the certificate.
     */
    private fun selfSigned(alias: String, pair: KeyPair): Certificate {
        val now = System.currentTimeMillis()
        val sigAlg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val gen = V3TBSCertificateGenerator()
        gen.setSerialNumber(ASN1Integer(BigInteger.valueOf(now)))
        gen.setIssuer(X500Name("CN=$alias"))
        gen.setSubject(X500Name("CN=$alias"))
        gen.setStartDate(Time(Date(now - 60_000)))
        gen.setEndDate(Time(Date(now + 365L * 24 * 3_600_000)))
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
        gen.setSignature(sigAlg)
        val tbs = gen.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withECDSA", software("Signature", "SHA256withECDSA"))
        sig.initSign(pair.private)
        sig.update(tbs.encoded)
        val v = ASN1EncodableVector()
        v.add(tbs); v.add(sigAlg); v.add(DERBitString(sig.sign()))
        return CertificateFactory.getInstance("X.509").generateCertificate(DERSequence(v).encoded.inputStream())
    }
}
