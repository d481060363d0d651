/*
 * Supplies random entertainment-themed strings as named test-data functions: quotes, characters,
 * places, pet names and breeds, beer details and hacker jargon. Every method follows one pattern.
 * It asks FakerUtility.createFaker for a faker with a null locale, picks one themed provider and
 * returns that provider's string unchanged. The methods keep no state between calls and need no
 * call order, so each call stands alone and two calls can return the same value. The annotation on
 * each method pairs a dotted random.fun expression with a short description.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

/**
 * Unlike the name and internet function classes, nothing here accepts a locale argument, so test
 * data cannot choose the output language per call for these values.
 */
public class FakerFunFunctions extends FunctionalTestData {

    /**
     * The context is only handed on to FunctionalTestData; no method in this class reads it.
     */
    public FakerFunFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(name = "${random.fun.yodaQuote()}", description = "Returns a Yoda quote.")
    public String randomYodaQuote() {
        // A faker is requested again on every call instead of being kept in a field, so this class
        // holds nothing beyond what its superclass holds.
        return FakerUtility.createFaker(null).yoda().quote();
    }

    @JosfFunction(name = "${random.fun.zeldaCharacter()}", description = "Returns a Zelda character.")
    public String randomZeldaCharacter() {
        return FakerUtility.createFaker(null).zelda().character();
    }

    @JosfFunction(name = "${random.fun.chuckNorrisFact()}", description = "Returns a Chuck Norris fact.")
    public String randomChuckNorrisFact() {
        return FakerUtility.createFaker(null).chuckNorris().fact();
    }

    @JosfFunction(name = "${random.fun.catBreed()}", description = "Returns a Cat breed.")
    public String randomCatBreed() {
        return FakerUtility.createFaker(null).cat().breed();
    }

    @JosfFunction(name = "${random.fun.catName()}", description = "Returns a Cat name.")
    public String randomCatName() {
        return FakerUtility.createFaker(null).cat().name();
    }

    @JosfFunction(name = "${random.fun.dogBreed()}", description = "Returns a Dog breed.")
    public String randomDogBreed() {
        return FakerUtility.createFaker(null).dog().breed();
    }

    @JosfFunction(name = "${random.fun.dogName()}", description = "Returns a Dog name.")
    public String randomDogName() {
        return FakerUtility.createFaker(null).dog().name();
    }

    @JosfFunction(name = "${random.fun.dragonballCharacter()}", description = "Returns a Dragonball character.")
    public String randomDragonballCharacter() {
        return FakerUtility.createFaker(null).dragonBall().character();
    }

    /**
     * The expression's last segment is name(), while the method and the provider are named after
     * funny names, so test data reaches this through random.fun.name().
     */
    @JosfFunction(name = "${random.fun.name()}", description = "Returns a funny name.")
    public String randomFunnyName() {
        // The funnyName provider is a separate source from the person names in FakerNameFunctions,
        // so these values are not drawn from the same lists.
        return FakerUtility.createFaker(null).funnyName().name();
    }

    @JosfFunction(name = "${random.fun.gameOfThronesCharacter()}", description = "Returns a Game of Thrones character.")
    public String randomGameOfThronesCharacter() {
        return FakerUtility.createFaker(null).gameOfThrones().character();
    }

    @JosfFunction(name = "${random.fun.gameOfThronesCity()}", description = "Returns a Game of Thrones city.")
    public String randomGameOfThronesCity() {
        return FakerUtility.createFaker(null).gameOfThrones().city();
    }

    @JosfFunction(name = "${random.fun.gameOfThronesDragon()}", description = "Returns a Game of Thrones dragon.")
    public String randomGameOfThronesDragon() {
        return FakerUtility.createFaker(null).gameOfThrones().dragon();
    }

    @JosfFunction(name = "${random.fun.gameOfThronesHouse()}", description = "Returns a Game of Thrones house.")
    public String randomGameOfThronesHouse() {
        return FakerUtility.createFaker(null).gameOfThrones().house();
    }

    @JosfFunction(name = "${random.fun.gameOfThronesQuote()}", description = "Returns a Game of Thrones quote.")
    public String randomGameOfThronesQuote() {
        return FakerUtility.createFaker(null).gameOfThrones().quote();
    }

    @JosfFunction(name = "${random.fun.lordOfTheRingsCharacter()}", description = "Returns a Lord of the Rings character.")
    public String randomLordOfTheRingsCharacter() {
        return FakerUtility.createFaker(null).lordOfTheRings().character();
    }

    @JosfFunction(name = "${random.fun.lordOfTheRingsLocation()}", description = "Returns a Lord of the Rings location.")
    public String randomLordOfTheRingsLocation() {
        return FakerUtility.createFaker(null).lordOfTheRings().location();
    }

    @JosfFunction(name = "${random.fun.pokemonLocation()}", description = "Returns a Pokémon location.")
    public String randomPokemonLocation() {
        return FakerUtility.createFaker(null).pokemon().location();
    }

    @JosfFunction(name = "${random.fun.pokemonName()}", description = "Returns a Pokémon name.")
    public String randomPokemonName() {
        return FakerUtility.createFaker(null).pokemon().name();
    }

    @JosfFunction(name = "${random.fun.superheroName()}", description = "Returns a Superhero name.")
    public String randomSuperheroName() {
        return FakerUtility.createFaker(null).superhero().name();
    }

    /**
     * From here on the method names drop the random prefix that the earlier methods carry, while
     * the expressions keep the random.fun prefix.
     */
    @JosfFunction(name = "${random.fun.beerHop()}", description = "Returns a beer hop.")
    public String beerHop() {
        return FakerUtility.createFaker(null).beer().hop();
    }

    @JosfFunction(name = "${random.fun.beerMalt()}", description = "Returns a beer malt.")
    public String beerMalt() {
        return FakerUtility.createFaker(null).beer().malt();
    }

    @JosfFunction(name = "${random.fun.beerName()}", description = "Returns a beer name.")
    public String beerName() {
        return FakerUtility.createFaker(null).beer().name();
    }

    @JosfFunction(name = "${random.fun.beerStyle()}", description = "Returns a beer style.")
    public String beerStyle() {
        return FakerUtility.createFaker(null).beer().style();
    }

    @JosfFunction(name = "${random.fun.starTrekCharacter()}", description = "Returns a star trek character.")
    public String starTrekCharacter() {
        return FakerUtility.createFaker(null).starTrek().character();
    }

    @JosfFunction(name = "${random.fun.starTrekLocation()}", description = "Returns a star trek location.")
    public String starTrekLocation() {
        return FakerUtility.createFaker(null).starTrek().location();
    }

    @JosfFunction(name = "${random.fun.starTrekSpecie()}", description = "Returns a star trek specie.")
    public String starTrekSpecie() {
        // specie is the provider method's own name; the value it returns is a single Star Trek
        // species.
        return FakerUtility.createFaker(null).starTrek().specie();
    }

    @JosfFunction(name = "${random.fun.starTrekVillain()}", description = "Returns a star trek villain.")
    public String starTrekVillain() {
        return FakerUtility.createFaker(null).starTrek().villain();
    }

    /**
     * Test data must use hackerAbbrevation exactly as it is spelled in the expression, while the
     * provider method it calls is abbreviation.
     */
    @JosfFunction(name = "${random.fun.hackerAbbrevation()}", description = "Returns a hacker abbreviation.")
    public String hackerAbbrevation() {
        return FakerUtility.createFaker(null).hacker().abbreviation();
    }

    @JosfFunction(name = "${random.fun.hackerAdjective()}", description = "Returns a hacker adjective.")
    public String hackerAdjective() {
        return FakerUtility.createFaker(null).hacker().adjective();
    }

    /**
     * ingverb is the provider's term for a verb in its -ing form.
     */
    @JosfFunction(name = "${random.fun.hackerIngverb()}", description = "Returns a hacker ingverb.")
    public String hackerIngverb() {
        return FakerUtility.createFaker(null).hacker().ingverb();
    }

    @JosfFunction(name = "${random.fun.hackerNoun()}", description = "Returns a hacker noun.")
    public String hackerNoun() {
        return FakerUtility.createFaker(null).hacker().noun();
    }

    @JosfFunction(name = "${random.fun.hackerVerb()}", description = "Returns a hacker verb.")
    public String hackerVerb() {
        return FakerUtility.createFaker(null).hacker().verb();
    }
}
