/*
 * Keeps a registry of virtual file-system providers and a description for each provider class, and
 * translates between providers, nodes and string keys. A provider is identified by its display
 * name: getNodeKey and buildKey join that name and a node id with a colon, and findById and
 * getProviderById look providers up by the same name. Decoding a composite encoded node finds the
 * provider named in it and wraps that provider together with the node and its value. Registering
 * lists a provider once, but always replaces the description stored for its class, so providers of
 * the same class share one description.
 */
package com.evderio.ebookreader.getbooks;

import com.evderio.ebookreader.clouds.virtualfs.EncodedCompositeFsNode;
import com.evderio.ebookreader.clouds.virtualfs.EncodedFsNode;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.utils.UtilsString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class FSProviders {
    /**
     * @return key of the form "providerId:nodeId" for the given node
     */
    public static String getNodeKey(FSProvider provider, FSNode node) {
        // The provider part of the key is the display name. For example, display name "device" and
        // node id "a/b.epub" give "device:a/b.epub".
        return buildKey(provider.getDisplayName(), provider.getNodeId(node));
    }

    public static String buildKey(String providerId, String nodeId) {
        // Neither part is escaped, so a colon inside either part ends up in the key unchanged.
        return UtilsString.format("%s:%s", providerId, nodeId);
    }

    // Result of decoding a composite node: the provider whose display name matched, plus the
    // encoded node.
    public static class DecodedCompositeNode {
        public FSProvider provider;
        @Deprecated
        public String nodeId;
        public EncodedFsNode node;
        /**
         * The node's value, as stored with a book for its provider.
         */
        public String src;

        public DecodedCompositeNode(FSProvider provider, String nodeId, EncodedFsNode node) {
            this.provider = provider;
            this.nodeId = nodeId;
            this.node = node;
            // src starts equal to the node id; in decodeCompositeNode that id is the encoded
            // node's value.
            this.src = nodeId;
        }
    }

    // Registration order is kept, and every lookup below scans from the start and returns the
    // first match.
    private List<FSProvider> providers = new ArrayList<>();

    // Keyed by the provider's runtime class rather than by instance, so a later registration of
    // the same class overwrites the earlier description.
    private Map<Class<? extends FSProvider>, ProviderDescription> descriptions = new HashMap<>();

    /**
     * @return shallow copy of provider's list
     */
    public List<FSProvider> getProviders() {
        // Adding to or removing from the returned list leaves the registry unchanged.
        return new ArrayList<>(providers);
    }

    public ProviderDescription getDescription(FSProvider provider) {
        return getDescriptionForClass(provider.getClass());
    }

    /**
     * @param providerClass Class of looking for provider
     * @return provider descriptor or null if no such provider registered
     */
    public ProviderDescription getDescriptionForClass(Class<? extends FSProvider> providerClass) {
        return descriptions.get(providerClass);
    }

    private static boolean isProviderOfClass(Class providerClass, FSProvider provider) {
        // Exact class equality, so an instance of a subclass does not match its parent class.
        return provider.getClass().equals(providerClass);
    }

    private static FSProvider identity(FSProvider provider) {
        return provider;
    }

    // Returns the first registered provider whose runtime class equals providerClass exactly; the
    // unchecked cast holds because of that equality test.
    public <T extends FSProvider> Optional<T> findByClass(Class<T> providerClass) {
        //noinspection unchecked
        return StreamSupport.stream(providers)
                .filter(provider -> isProviderOfClass(providerClass, provider))
                .map(provider -> (T) identity(provider))
                .findFirst();

    }

    // Throws when no display name matches; findById does the same scan but returns an empty
    // Optional instead.
    public FSProvider getProviderById(String provider) {
        for (FSProvider fsProvider : providers) {
            if (fsProvider.getDisplayName().equals(provider)) {
                return fsProvider;
            }
        }
        throw new IllegalArgumentException("Virtual FS provider was not found for identifier \"" + provider + "\".");
    }

    public Optional<FSProvider> findById(String provider) {
        for (FSProvider fsProvider : providers) {
            if (fsProvider.getDisplayName().equals(provider)) {
                return Optional.of(fsProvider);
            }
        }
        return Optional.empty();
    }

    /**
     * @param node FsNode instance
     * @return provider which can handle fetching of such node
     */
    public FSProvider getProviderForNode(FSNode node) {
        // The first provider whose isDownloaded accepts the node wins, so registration order
        // decides when several accept it.
        for (FSProvider provider : providers) {
            if (provider.isDownloaded(node)) {
                return provider;
            }
        }
        throw new IllegalArgumentException("Virtual FS provider was not found for node \"" + node.toString() + "\".");
    }

    private static Optional toDecodedNode(EncodedCompositeFsNode encoded, FSProvider provider) {
        // Both the node id and src of the result are taken from the encoded node's value.
        return Optional.of(new DecodedCompositeNode(provider, encoded.node.getValue(), encoded.node));
    }

    public Optional<DecodedCompositeNode> decodeCompositeNode(EncodedCompositeFsNode encoded) {
        if (encoded == null) {
            return Optional.empty();
        }

        // Empty when encoded is null or when no registered provider's display name equals
        // encoded.name.
        return findById(encoded.name).flatMap((provider) -> toDecodedNode(encoded, provider)).or(Optional::empty);
    }

    public Optional<DecodedCompositeNode> parseCompositeNode(String encoded) {
        // Null checking happens in decodeCompositeNode, so a null result from parse yields an
        // empty Optional.
        return decodeCompositeNode(EncodedCompositeFsNode.parse(encoded));
    }

    public void addProvider(FSProvider provider, ProviderDescription description) {
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
        descriptions.put(provider.getClass(), description);
    }

    public void clear() {
        // Clears both the descriptions and the providers, leaving the registry as newly built.
        descriptions.clear();
        providers.clear();
    }
}
