package net.alremex.appshop.renault.lsf.service.i18n;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load a node in scene graph TextFlow
 * Can be configured, it will take the same parameter as MessageFormat loader
 * Usage :
 * Via automatic reporting for all node, just call process only once :
 *     simpleTextFlowLoader.process();
 * Via manual reporting filtering only one node :
 *     simpleTextFlowLoader.processOne(fileOptionMinorComboBoxI18n, "file.option.minor.fileSize", displayedFilePath, formattedFileSize(displayedFile))
 *
 */
public class TextLoader {

    protected static final Logger LOG = LoggerFactory.getLogger(TextLoader.class);

    private final Function<String, String> translator;
    /**
     * Per property, the values are stored in order: the key, then an optional PluralBag, then an
     * optional Object[] of args. process reads them in that order.
     */
    private final Multimap<StringProperty, Object> nodes = ArrayListMultimap.create();
    /**
     * A single permit used as a non-reentrant lock; code holding it must not call add, process or
     * getText, or it blocks forever.
     */
    private final Semaphore available = new Semaphore(1);

    TextLoader(Function<String, String> translator) {
        this.translator = translator;
    }

    /***
     * Add text node
     *
     * @param textNode    must not be null
     * @param key         translation key
     * @param args        arguments for the MessageFormat
     * @return            TextLoader
     */
    public TextLoader add(@Nonnull Text textNode, @Nonnull String key, Object... args) {

        this.add(textNode.textProperty(), key, Optional.empty(), args);
        return this;
    }

    /***
     * Add tooltip node
     *
     * @param textNode    must not be null
     * @param key         translation key
     * @param args        arguments for the MessageFormat
     * @return            TextLoader
     */
    public TextLoader add(@Nonnull Tooltip textNode, @Nonnull String key, Object... args) {

        this.add(textNode.textProperty(), key, Optional.empty(), args);
        return this;
    }

    /***
     * Add Labeled node
     *
     * @param textNode    must not be null
     * @param key         translation key
     * @param args        arguments for the MessageFormat
     * @return            TextLoader
     */
    public TextLoader add(@Nonnull Labeled textNode, @Nonnull String key, Object... args) {

        this.add(textNode.textProperty(), key, Optional.empty(), args);
        return this;
    }

    /***
     * Add string node
     *
     * @param stringProperty must not be null
     * @param key            translation key
     * @param args           arguments for the MessageFormat
     * @return               TextLoader
     */
    public TextLoader add(@Nonnull StringProperty stringProperty, @Nonnull String key, Object... args) {

        this.add(stringProperty, key, Optional.empty(), args);
        return this;
    }

    /***
     * Add string node
     *
     * @param stringProperty must not be null
     * @param key            translation key
     * @param pluralBag      bag of the data a ChoiceFormat need
     * @param args           arguments for the MessageFormat
     * @return               TextLoader
     */
    public TextLoader add(@Nonnull StringProperty stringProperty, @Nonnull String key, @Nonnull PluralBag pluralBag, Object... args) {

        this.add(stringProperty, key, Optional.of(pluralBag), args);
        return this;
    }

    /***
     * Add TextArea node
     *
     * @param textArea must not be null
     * @param key      translation key
     * @param args     arguments for the MessageFormat
     * @return         TextLoader
     */
    public TextLoader add(@Nonnull TextArea textArea, @Nonnull String key, Object... args) {

        this.add(textArea.textProperty(), key, Optional.empty(), args);
        return this;
    }

    private TextLoader add(@Nonnull StringProperty stringProperty, @Nonnull String key, @Nonnull Optional<PluralBag> pluralBag, Object... args) {

        try {

            available.acquire();

        } catch (InterruptedException e) {

            LOG.error(e.getMessage(), e);
        }

        if (nodes.containsKey(stringProperty)) {

            // Re-adding a property replaces its previous key and arguments.
            nodes.removeAll(stringProperty);
        }

        nodes.put(stringProperty, key);

        if (pluralBag.isPresent()) {

            nodes.put(stringProperty, pluralBag.get());
        }

        // Empty args are not stored, so process sees only the key and sets the raw translation.
        if (ArrayUtils.isNotEmpty(args)) {

            // Stored as one Object[] element, not spread.
            nodes.put(stringProperty, args);
        }

        available.release();

        return this;
    }

    /***
     * Set a string message with the given arguments
     *
     * @param textNode    must not be null
     * @param key         translation key
     * @param args        arguments for the MessageFormat
     */
    public void processOne(@Nonnull Text textNode, @Nonnull String key, Object... args) {

        processOne(textNode.textProperty(), key, args);
    }

    /***
     * Set a message for labeled node
     *
     * @param textNode    must not be null
     * @param key         translation key
     * @param args        arguments for the MessageFormat
     */
    public void processOne(@Nonnull Labeled textNode, @Nonnull String key, Object... args) {

        processOne(textNode.textProperty(), key, args);
    }

    /***
     * Set a message
     *
     * @param stringProperty must not be null
     * @param key            translation key
     * @param args           arguments for the MessageFormat
     */
    public void processOne(@Nonnull StringProperty stringProperty, @Nonnull String key, Object... args) {

        // The filter limits processing to this property; the key is also kept for later full
        // refreshes.
        add(stringProperty, key, args).process(stringProperty::equals);
    }

    /***
     * Set a string message with the given arguments, using a ChoiceFormat if needed
     *
     * @param textNode    must not be null
     * @param key         translation key
     * @param pluralBag   for ChoiceFormat
     * @param args        arguments for the MessageFormat
     */
    public void processOne(@Nonnull Text textNode, @Nonnull String key, @Nonnull PluralBag pluralBag, Object... args) {

        processOne(textNode.textProperty(), key, pluralBag, args);
    }

    /***
     * Set a message
     *
     * @param stringProperty must not be null
     * @param key            translation key
     * @param pluralBag      bag of the data a ChoiceFormat need
     * @param args           arguments for the MessageFormat
     */
    public synchronized void processOne(@Nonnull StringProperty stringProperty, @Nonnull String key, @Nonnull PluralBag pluralBag, Object... args) {

        add(stringProperty, key, pluralBag, args).process(stringProperty::equals);
    }

    /***
     * Process all nodes
     */
    public void process() {

        process(x -> true);
    }

    /**
     * Will parse the nodes in the collection to find translation keys to change into real translations.
     * If the node is listed, it might have options to format the message
     * If this is a plural, it might have plural options
     * If this is a MessageFormat arg options, formatting is done with MessageFormat
     *
     * @param filter selects the nodes to process
     */
    private void process(Predicate<StringProperty> filter) {

        try {

            available.acquire();

        } catch (InterruptedException e) {

            LOG.error(e.getMessage(), e);
        }

        // The permit is given back even when a translation fails to format.
        try {

            nodes

                .asMap()
                .entrySet()
                .stream()
                .filter(entry -> filter.test(entry.getKey()))
                .forEach(entry -> {

                    //Extracts requested key of translation
                    Iterator<Object> iteratorTranslationKey = entry.getValue().iterator();

                    // The first value is always the key String.
                    String translation = translator.apply((String) iteratorTranslationKey.next());

                    if (iteratorTranslationKey.hasNext()) {

                        Object next = iteratorTranslationKey.next();

                        MessageFormat messageForm = new MessageFormat("");

                        // The translation becomes a MessageFormat pattern only when a PluralBag or
                        // args are present. Then "it''s {0}" renders "it's x"; without them the text
                        // is shown unescaped.
                        messageForm.applyPattern(translation);

                        if (next instanceof PluralBag) {

                            PluralBag pluralBag = (PluralBag) next;

                            // The ChoiceFormat formats argument 0 with pluralBag.value, so extra args
                            // start at {1}.
                            Format[] formats = {pluralBag.toChoiceFormat(translator)};
                            Object[] messageArguments = {pluralBag.value};

                            if (iteratorTranslationKey.hasNext()) {

                                Object[] args = (Object[]) iteratorTranslationKey.next();

                                messageArguments = ArrayUtils.addAll(messageArguments, args);

                                // Null formats leave the extra arguments with MessageFormat's default
                                // formatting.
                                Format[] subFormats = new Format[args.length];
                                Arrays.fill(subFormats, null);

                                formats = ArrayUtils.addAll(formats, subFormats);
                            }

                            if (pluralBag.pluralAsArg) {

                                // The count goes last, after any args. With 2 args it is {3}; with
                                // none it is {1}.
                                messageArguments = ArrayUtils.add(messageArguments, pluralBag.value);
                                formats = ArrayUtils.add(formats, NumberFormat.getInstance());
                            }

                            // setFormats assigns by order of format elements in the pattern text, not
                            // by argument index, so the ChoiceFormat applies to the first placeholder
                            // written in the translation.
                            messageForm.setFormats(formats);

                            translation = messageForm.format(messageArguments);

                        } else {

                            // next is the stored Object[], which MessageFormat takes as the argument
                            // array.
                            translation = messageForm.format(next);
                        }
                    }

                    // Runs on the caller's thread; I18nService calls process through
                    // Platform.runLater.
                    entry.getKey().set(translation);
                });

        } finally {

            available.release();
        }
    }

    /***
     * Translate the specified tag
     *
     * @param key translation resource key
     * @return translated string
     */
    public String getText(String key) {

        String translation;

        try {

            available.acquire();

        } catch (InterruptedException e) {

            LOG.error(e.getMessage(), e);
        }

        try {

            translation = translator.apply(key);
        } finally {

            available.release();
        }

        return translation;
    }

    /***
     * Translate the specified tag with the given arguments
     *
     * @param key  translation resource key
     * @param args additional arguments
     * @return     translated string
     */
    public String getText(String key, Object... args) {

        String translation;

        try {

            available.acquire();

        } catch (InterruptedException e) {

            LOG.error(e.getMessage(), e);
        }

        try {

            translation = translator.apply(key);

            MessageFormat messageForm = new MessageFormat("");
            messageForm.applyPattern(translation);
            // Always formatted, even with no args, so quote escaping applies here unlike in
            // getText(key).
            translation = messageForm.format(args);
        } finally {

            available.release();
        }

        return translation;
    }

    /**
     * Holds additional information about plural configuration
     */
    public static class PluralBag {

        private final double[] limits;
        private final String[] pluralsKeys;
        private final int value;
        private final boolean pluralAsArg;

        public PluralBag(String[] pluralsKeys, int value, boolean pluralAsArg) {
            this.pluralsKeys = pluralsKeys;
            this.value = value;
            this.pluralAsArg = pluralAsArg;
            // Called from the constructor; an override must not depend on subclass fields.
            this.limits = getLimits();
        }

        protected double[] getLimits() {
            // ChoiceFormat picks pluralsKeys[0] for values below 2, including 0 and negatives, and
            // pluralsKeys[1] from 2 upward. pluralsKeys must hold exactly two keys, or
            // ChoiceFormat throws IllegalArgumentException.
            return new double[]{1.0, 2.0};
        }

        public ChoiceFormat toChoiceFormat(Function<String, String> translator) {

            String[] fileStrings = new String[pluralsKeys.length];
            for (int i = 0; i < pluralsKeys.length; i++) {
                // Plural keys are translated on every call, so a reload also updates them.
                fileStrings[i] = translator.apply(pluralsKeys[i]);
            }
            return new ChoiceFormat(limits, fileStrings);
        }
    }
}
