package si.valvivel.ailab.util;

import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * CLASS EnrycherNativeConverter
 * 
 * The class contains classes for parsing Enrycher files in Enrycher's native format, where
 * each annotation of item/annotations is one entity and the sentences stand in item/text:
 * a converter for filling RSS items with entities and a converter for extracting tokens.
 * Both parse as the XLike converters do, which they extend.
 * 
 */
public class EnrycherNativeConverter {

/**
* CLASS EnrycherRSSConverter
* 
* Converter class for converting Enrycher file to RSS item entities
* 
*/
	public static class EnrycherRSSConverter extends EnrycherXLikeConverter.EnrycherRSSConverter {

		private boolean parseAnnotations;

	// per entity translated data:
		private EntityMentions currentEntityMentions;
		private AnnotationInfo currentAnnotation;

		public EnrycherRSSConverter(Set<String> _languages) {
			super(_languages);
		}

	// SAX parsing: endDocument of the XLike converter removes the entities without url

		// start document
			@Override
			public void startDocument() throws SAXException {
				super.startDocument();
				parseAnnotations = false;
				currentEntityMentions = null;
				currentAnnotation = null;
			}

		// start element
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

				String element = qName;

				if (element.equals("annotations")) {
					parseAnnotations = true;
				}
				else if (parseAnnotations && element.equals("annotation")) {
					String attrType = attributes.getValue("type");

					currentEntityMentions = new EntityMentions();
					currentEntityMentions.entity = currentItem.createEntity();
					currentEntityMentions.entity.setAttribute("displayName", attributes.getValue("displayName"));
					currentEntityMentions.entity.setAttribute("type", attrType);
					currentEntityMentions.entity.setAttribute("class", getEntityClass(attrType));
					currentEntityMentions.entity.setAttribute("count", 0);
					currentEntityMentions.entity.setAttribute("topSentence", -1);

					currentAnnotation = new AnnotationInfo();
				}
				// mentions and descriptions of an annotation
				else if (currentEntityMentions != null && element.equals("mention")) {
					addMention(currentEntityMentions, attributes);
				}
				else if (currentEntityMentions != null && element.equals("description")) {
					addDescription(currentAnnotation, attributes, languages, currentItem);
				}
			}

		// end element
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

				String element = qName;

				if (element.equals("annotations")) {
					parseAnnotations = false;
				}
				else if (element.equals("annotation") && currentEntityMentions != null) {
					if (currentAnnotation.URL != null) {
						currentEntityMentions.entity.setAttribute("url", currentAnnotation.URL);
						currentEntityMentions.entity.setAttribute("all-url", currentAnnotation.compositeURL.toString());
					}
					currentEntityMentions = null;
					currentAnnotation = null;
				}
			}

		// characters: no element text is needed
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
			}
	}


/**
* CLASS EnrycherTokensConverter
* 
* Converter class for getting tokens from the sentences of a native Enrycher file, as the XLike
* converter does, one level deeper: item/text/sentences
* 
*/
	public static class EnrycherTokensConverter extends EnrycherXLikeConverter.EnrycherTokensConverter {

		public EnrycherTokensConverter() {
			sentencesDepth = 2;
		}
	}
}
